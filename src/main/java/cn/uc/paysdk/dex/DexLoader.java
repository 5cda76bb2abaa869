package cn.uc.paysdk.dex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import cn.uc.paysdk.SdkListener;
import cn.uc.paysdk.common.CommonVars;
import cn.uc.paysdk.common.security.StreamUtil;
import cn.uc.paysdk.common.utils.VersionUtil;
import cn.uc.paysdk.face.Commands;
import cn.uc.paysdk.face.IDispatcher;
import cn.uc.paysdk.log.Logger;
import cn.uc.paysdk.setting.SdkPreference;
import cn.uc.paysdk.utils.SDKLog;
import cn.uc.paysdk.utils.SDKSecurityUtil;
import cn.uc.paysdk.utils.Utils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

public class DexLoader {
    private static final String UCPAYSDK = "UCPaySDK";
    private static final String apkFoldername = "apk";
    private static final String jarFoldername = "jars";
    private static final String optimizeFolderName = "odex";
    private static final String ENTRY_XML = "entry.xml";
    private static final String CLASS_NAME = "DexLoader";
    /**
     * Limit on how many times reCreate() calls creator() again. retryCount is only zeroed in the
     * constructor, so one instance gets a single retry over its whole life until destroy() drops
     * it.
     */
    private static final int MAX_RETRY_COUNT = 1;

    /**
     * Instance
     */
    private static DexLoader _loader = null;
    private Context ctx = null;
    /**
     * Folder holding the extracted entry.xml and jars. setJarPath() sets it and setXmlPath()
     * builds on it, so setJarPath() must run first.
     */
    private String baseUrl;
    private String jarAssetPath;
    private String xmlPath;
    /**
     * Output folder handed to every DexClassLoader. It is also where creator() looks for the
     * optimized file to validate.
     */
    private String optimizeFolderPath;
    // Jar包加载
    /** 模块名称,第一层接口名到模块的映射 */
    private HashMap<Commands, String> cmd2JarMap = null;
    /** 模块分发器映射 */
    private LinkedHashMap<String, JarEntryParser.DispatcherPath> jar2DispatcherMap = null;
    /** 模块分发器映射 */
    private HashMap<String, IDispatcher> jar2Dispatcher = null;
    /** 命令到执行类映射 */
    private HashMap<Commands, IDispatcher> dexClassMap = null;

    private int retryCount = 0;
    /**
     * Overwritten by the minspace value in xmlParser(). releaseJar() checks it, so the jars are
     * only released after entry.xml has been parsed.
     */
    private int minSpace = 2; // M
    private boolean loadSuccess = false;
    private AssetManager assetManager = null;
    /**
     * Becomes true once clearRexData() has wiped the extracted files, and nothing sets it back. It
     * is passed to ODexValidate for every module validated afterwards.
     */
    private boolean needreBuild = false;

    /**
     * init() only succeeds once CommonVars.context is set. creator() calls init() again, so a
     * loader built before that can still recover later.
     */
    private DexLoader() {
        retryCount = 0;
        init();
    }

    public static synchronized DexLoader getInstance() {
        if (_loader == null) {
            _loader = new DexLoader();
        }
        return _loader;
    }

    /**
     * Clears the dispatcher maps and drops the instance, so the next getInstance() builds a fresh
     * loader with retryCount back at zero.
     */
    public static synchronized void destroy() {
        if (_loader != null) {
            _loader.reset();
        }
        _loader = null;
    }

    /**
     * Returns false and leaves ctx and the paths unset when CommonVars.context is null, and
     * creator() stops on that result. Repeated calls only recompute paths, because mkdirs runs
     * only when the folder is missing.
     */
    public boolean init() {
        boolean ready = false;
        if (CommonVars.context != null) {
            ctx = CommonVars.context.getApplicationContext();
            assetManager = ctx.getAssets();
            
            optimizeFolderPath = ctx.getFilesDir() + File.separator
                    + UCPAYSDK + File.separator + jarFoldername + File.separator + optimizeFolderName;
            File optimizeFolder = new File(optimizeFolderPath);
            if (!optimizeFolder.exists()) {
                optimizeFolder.mkdirs();
            }
            
            // Relative asset path ending in a separator, so entry.xml and jar names are appended
            // to it directly.
            jarAssetPath = UCPAYSDK + File.separator + jarFoldername + File.separator;

            SDKLog.d(CLASS_NAME, "init");
            ready = true;
        } else {
            SDKLog.d(CLASS_NAME, "noinit");
        }
        return ready;
    }

    /**
     * Both branches produce the same folder under the files directory. Only the log text depends
     * on whether a resource project was recorded.
     */
    private void setJarPath() {
        String rexPath = SdkPreference.getRexProj();
        // 选择jar存放目录
        if (TextUtils.isEmpty(rexPath)) {
            baseUrl = ctx.getFilesDir().getAbsolutePath()
                    + File.separator + UCPAYSDK + File.separator
                    + jarFoldername;
            SDKLog.d("setJarPath", "使用目录jar->" + baseUrl);
        } else {
            baseUrl = ctx.getFilesDir().getAbsolutePath()
                    + File.separator + UCPAYSDK + File.separator
                    + jarFoldername;
            SDKLog.d("setJarPath", "使用资源目录jar->" + baseUrl);
        }
    }

    /**
     * Forgets the recorded resource project and recomputes both paths. It then deletes every plain
     * file, but no subfolder, in the jar folder and in the odex folder, creating either folder
     * when it is missing. Because entry.xml is deleted, the next needResetUI() call reports a
     * reset.
     */
    private void clearRexData(boolean beUsingSDCard) {
        SDKLog.d("clearRexData", "资源需要重置");
        SdkPreference.setRexProj("");
        setJarPath();
        setXmlPath();
        File dest = new File(baseUrl);
        if (dest != null) {
            if (dest.exists()) {
                File[] delFiles = dest.listFiles();
                if (delFiles != null) {
                    for (File delFile : delFiles) {
                        if (delFile.isFile()) {
                            delFile.delete();
                        }
                    }
                }
            } else {
                dest.mkdirs();
            }
        }
        File optimizeFolder = new File(optimizeFolderPath);
        if (optimizeFolder != null) {
            if (optimizeFolder.exists()) {
                File[] delFiles = optimizeFolder.listFiles();
                if (delFiles != null) {
                    for (File delFile : delFiles) {
                        if (delFile.isFile()) {
                            delFile.delete();
                        }
                    }
                }
            } else {
                optimizeFolder.mkdirs();
            }
        }
        needreBuild = true;
    }

    /**
     * Copies the parser's command map, module map and space requirement into this loader. It
     * always returns true, so a failure surfaces only as a thrown exception.
     */
    private boolean xmlParser() throws IOException, XmlPullParserException {
        JarEntryParser parser = new JarEntryParser();
        parser.parser(xmlPath);
        cmd2JarMap = parser.getMapping();
        jar2DispatcherMap = parser.getModuleMap();
        minSpace = parser.getMinRequireSpace();
        return true;
    }

    /**
     * 检测UI是否需要重置<br>
     * 1.如果entry.xml文件没有 <br>
     * 2.没有相应版本的entry.xml
     */
    private boolean needResetUI() {
        // Returns true when entry.xml is missing or zero-length, or when its ve compares below
        // 7.0.1.0. A parse or read error here is only logged and still returns false. In that case
        // check() hits the same error in xmlParser() and creator() goes into its retry path.
        boolean flg = false;
        File xml = new File(xmlPath);
        if (!xml.exists() || xml.length() == 0) {
            flg = true;
        }
        if (flg) {// 现有资源不完整
            if (TextUtils.isEmpty(SdkPreference.getRexProj())) {
                SDKLog.d("needResetUI", "没有进行过资源释放");
            } else {
                SDKLog.e("needResetUI", "已释放的资源文件中缺少entry.xml文件");
            }
        } else {
            try {
                JarEntryParser parser = new JarEntryParser();
                parser.parser(xmlPath);
                String ve = parser.getVE();
                SDKLog.d("needResetUI", "xml_ver:" + ve
                        + " dexloader_ver:" + "7.0.1.0" + " ");
                if (VersionUtil.versionCompare(ve, "7.0.1.0") < 0) {
                    flg = true;
                }
            } catch (XmlPullParserException xmlpe) {
                Logger.markError("init", "init.module_xml_parse_error", CommonVars.GAME_ID);
                SDKLog.e("needResetUI", "entry.xml文件XML解析错误!");
            } catch (Throwable ex) {
                Logger.markError("init", "init.module_xml_parse_error", CommonVars.GAME_ID);
                SDKLog.e("needResetUI", "entry.xml文件XML读取错误!");
            }
        }
        return flg;
    }

    /**
     * 释放XmL文件
     */
    private boolean releaseXml() {
        SDKLog.d("releaseXml", "==releaseXML==");
        // Requires a fixed 1 rather than minSpace, since minSpace is only read from this file
        // after it is parsed.
        if (Utils.isAppDataDirLeftSpaceEnough(CommonVars.context, 1)) {
            byte[] buffer = new byte[1024];
            int size = 0;
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                inputStream = assetManager.open(jarAssetPath
                        + ENTRY_XML);
                File outputFile = new File(xmlPath);
                // If the file already exists, createNewFile() does nothing, and FileOutputStream
                // then truncates it before writing.
                outputFile.createNewFile();// 创建具体文件
                outputStream = new FileOutputStream(outputFile);
                while ((size = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, size);
                }
                inputStream.close();
                outputStream.close();
                return true;
            } catch (IOException ioe) {
                Logger.markError("init", "init.module_xml_parse_error", CommonVars.GAME_ID);
                SDKLog.e("releaseXml", "读取entry.xml配置文件失败!");
            } catch (RuntimeException re) {
                Logger.markError("init", "init.module_xml_parse_error", CommonVars.GAME_ID);
                re.printStackTrace();
            } finally {
                StreamUtil.close(inputStream);
                StreamUtil.close(outputStream);
            }
        } else {
            Logger.markError("init", "init.module_no_space", CommonVars.GAME_ID);
            SDKLog.w("releaseXml", "内存不足，释放xml配置文件失败!");
        }
        return false;
    }

    /**
     * Depends on baseUrl. Called before setJarPath(), the string concatenation would yield a path
     * beginning with "null".
     */
    private void setXmlPath() {
        xmlPath = baseUrl + File.separator + ENTRY_XML;
    }

    /**
     * 判断xml是否需要重释放
     */
    private boolean check() throws IOException, XmlPullParserException {
        // On a reset it wipes the folders, copies entry.xml and parses it before releaseJar().
        // That order matters because releaseJar() needs the module map and minSpace from the
        // parse. Without a reset it only parses the existing copy.
        boolean result = false;
        setXmlPath();
        if (needResetUI()) {
            clearRexData(false);
            if (releaseXml() && xmlParser()) {
                result = releaseJar();
            } else {
                result = false;
            }
        } else {
            // 不需要重置
            result = xmlParser();
        }
        return result;
    }

    /** 释放jar包 */
    private boolean releaseJar() {
        SDKLog.d("releaseJar", "==releaseJar==");
        if (Utils.isAppDataDirLeftSpaceEnough(CommonVars.context, minSpace)) {
            Set<String> coreNameSet = jar2DispatcherMap.keySet();
            Iterator<String> coreNameIterator = coreNameSet.iterator();
            String jarPath;
            String jarName;
            while (coreNameIterator.hasNext()) {
                String coreName = coreNameIterator.next();
                jarName = jar2DispatcherMap.get(coreName).entryjar;
                byte[] buffer = new byte[1024];
                int size = 0;
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    jarPath = jarAssetPath + jarName;
                    inputStream = assetManager.open(jarPath);
                    File outputFile = new File(baseUrl + File.separator
                            + jarName);
                    outputFile.createNewFile();// 创建具体文件
                    outputStream = new FileOutputStream(outputFile);
                    while ((size = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, size);
                    }
                    inputStream.close();
                    outputStream.close();
                } catch (IOException ioe) {
                    Logger.markError("init", "init.module_file_no_exist", CommonVars.GAME_ID);
                    SDKLog.e("releaseJar", "找不到对应的Jar包,释放失败");
                    return false;
                } catch (RuntimeException re) {
                    Logger.markError("init", "init.module_release_failed", CommonVars.GAME_ID);
                    re.printStackTrace();
                    return false;
                } finally {
                    StreamUtil.close(inputStream);
                    StreamUtil.close(outputStream);
                }
            }
            return true;
        } else {
            Logger.markError("init", "init.module_no_space", CommonVars.GAME_ID);
            SDKLog.w("releaseJar",
                    String.format("内存不足%dm，释放jar失败", minSpace));
        }
        return false;
    }

    /**
     * Creates a plain DexClassLoader; creator() always passes null as the native library path.
     */
    public ClassLoader makeClassLoader(String dexPath, String optimizedDirectory, String libPath, ClassLoader parent){
        return new DexClassLoader(dexPath, optimizedDirectory, libPath, parent);
    }
    
    /**
     * 
     * Description 分发器管理器
     */
    @SuppressLint("NewApi")
    public Map<Commands, IDispatcher> creator() {
        // Returns the cached map while loadSuccess holds; otherwise it re-runs init(), discards
        // the old dispatcher maps and rebuilds everything. It returns null without retrying when
        // init() fails or check() returns false without throwing. Exceptions and failed odex
        // validation go through reCreate() instead.
        SDKLog.d("creator", "==creator==");
        if (loadSuccess && dexClassMap != null) {
            SDKLog.d("creator", "jar包已经加载成功");
            return dexClassMap;
        }

        boolean initSucc = init();
        if (initSucc == false) {
            SDKLog.w(CLASS_NAME, "DexLoader初始化失败");
            return null;
        }

        SDKLog.d(CLASS_NAME, "DexLoader初始化成功");

        // reset() only clears the dispatcher maps. The parsed maps survive until check() parses
        // entry.xml again.
        reset();
        dexClassMap = new HashMap<Commands, IDispatcher>();
        ClassLoader classLoader = null;
        setJarPath();
        try {
            if (check()) {
                jar2Dispatcher = new HashMap<String, IDispatcher>();

                /* 所有模块类实例加入集合 */
                String jarName;
                String coreName;
                String entryClass;
                String outDex;
                Set<String> coreNameSet = jar2DispatcherMap.keySet();
                Iterator<String> coreNameIterator = coreNameSet.iterator();
                
                while (coreNameIterator.hasNext()) {
                    coreName = coreNameIterator.next();
                    JarEntryParser.DispatcherPath dsp = jar2DispatcherMap.get(coreName);
                    entryClass = dsp.entryClass;
                    jarName = dsp.entryjar;
                    // For example, mod.jar gives outDex mod.dex and apkName mod.apk. A name ending
                    // in .apk also maps to .dex.
                    outDex = jarName.replace (".jar", ".dex").replace (".apk", ".dex");
                    String apkName = jarName.replace(".jar", ".apk");
                    SDKLog.d("creator", "entryClass:" + entryClass + " entryjar:"
                            + jarName + " coreName:" + coreName + " ");
                    // The first module's loader has the app's loader as parent, and each later one
                    // has the previous module's loader. A class in a later module can therefore
                    // resolve classes from the modules loaded before it.
                    classLoader = makeClassLoader(baseUrl + File.separator + jarName, optimizeFolderPath, null, classLoader == null ? ctx.getClassLoader():classLoader );
                    // A missing entry class throws ClassNotFoundException, which is caught below
                    // and leads to a retry.
                    Class<?> libProviderClass = classLoader.loadClass(entryClass);

                    /** 对加固后的Jar包进行签名安全校验,获取当前Jar包的加固后文件名进行校验 */
                    String odexPath = optimizeFolderPath + File.separator + outDex;

                    File odexFile = new File(odexPath);
                    // length() is 0 when no file exists under this name, so validation is skipped
                    // unless an optimized file was written there.
                    if (odexFile.length() > 0) {
                        // 只有odex文件存在校验才有意义
                        boolean result = SDKSecurityUtil
                                .ODexValidate(optimizeFolderPath
                                        + File.separator + outDex, coreName,
                                        needreBuild);
                        if (!result) {
                            Logger.markError("init", "init.module_md5_error", CommonVars.GAME_ID);
                            SDKLog.e("creator",
                                    "validate odex maybe modify or load occur error!");
                            // Retries at once instead of falling through to the catch blocks.
                            // loadSuccess is already false from reset().
                            return reCreate();
                        }
                    }
                    String apkFilePath = baseUrl + File.separator + apkName;
                    // Overwritten on every pass, so after the loop the preference holds the path
                    // derived from the last module in entry.xml order.
                    SdkPreference.setPluginFilePath(apkFilePath);
                    // The entry class must declare a public no-argument getInstance(), and it must
                    // be static because invoke() is given a null target. A result that is not an
                    // IDispatcher throws ClassCastException, which ends in the Throwable catch.
                    Method dispatchMethod = libProviderClass.getMethod("getInstance");
                    IDispatcher classDispatcher = (IDispatcher) dispatchMethod.invoke(null);
                    jar2Dispatcher.put(coreName, classDispatcher);
                }
                /* 命令和模块映射集合加入集合 */
                Set<Commands> mappingSet = cmd2JarMap.keySet();
                // Every command must name a module that was loaded. An unknown name throws
                // ClassNotFoundException and triggers the retry path.
                Iterator<Commands> mappingIterator = mappingSet.iterator();
                while (mappingIterator.hasNext()) {
                    Commands commandName = mappingIterator.next();
                    String jar = cmd2JarMap.get(commandName);
                    if (jar2Dispatcher.containsKey(jar) == false) {
                        //命令映射项中的名称在列表中不存在
                        throw new ClassNotFoundException();
                    }
                    IDispatcher dispatcher = jar2Dispatcher
                            .get(jar);
                    // A module whose getInstance() returned null is stored as null, so its
                    // commands are left out of dexClassMap.
                    if (dispatcher != null) {
                        dexClassMap.put(commandName, dispatcher);
                    }
                }
                Set<String> coreSet = jar2Dispatcher.keySet();
                Iterator<String> coreIterator = coreSet.iterator();
                // Registration runs only after dexClassMap is complete, so each dispatcher
                // receives the fully built map, including commands served by other modules.
                while (coreIterator.hasNext()) {
                    coreName = coreIterator.next();
                    IDispatcher dispatcher = jar2Dispatcher.get(coreName);
                    dispatcher.register(ctx, "7.0.1.0", SdkListener.getSdkListener(), dexClassMap);
                }
                loadSuccess = true;
                return dexClassMap;
            }
            return null;
        } catch (ClassNotFoundException e) {
            Logger.markError("init", "init.module_not_find_entry", CommonVars.GAME_ID);
            SDKLog.e("creator", 5021, "找不到对应jar包入口类");
        } catch (IllegalAccessException e) {
            Logger.markError("init", "init.module_instance_failure", CommonVars.GAME_ID);
            SDKLog.e("creator", 5022, "创建jar入口类实例失败");
        } catch (IOException e) {
            Logger.markError("init", "init.module_file_no_exist", CommonVars.GAME_ID);
            SDKLog.e("creator", 5022, e.getMessage());
        } catch (XmlPullParserException e) {
            Logger.markError("init", "init.module_xml_parse_error", CommonVars.GAME_ID);
            SDKLog.e("creator", 5022, e.getMessage());
        } catch (InvocationTargetException e) {
            SDKLog.e("creator", 5023, "入口类实例化错误,配置文件错误?");
        } catch (NoSuchMethodException e) {
            Logger.markError("init", "init.module_not_find_entry", CommonVars.GAME_ID);
            SDKLog.e("creator", 5024, "找不到入口实例方法 getInstance()");
        } catch (Throwable e) {
            // Also catches runtime failures such as a ClassCastException from the entry instance,
            // or a NullPointerException when a module has no entryjar attribute.
            e.printStackTrace();
        }

        /* 重新释放一次资源file，清理重试环境 */
        loadSuccess = false;
        return reCreate();
    }

    /**
     * Always clears the maps and the extracted files first, so a retry re-extracts everything from
     * the assets. With a limit of 1, the first failure leads to one more creator() call, and a
     * second failure returns null.
     */
    private Map<Commands, IDispatcher> reCreate() {
        reset();
        clearRexData(false);
        if (retryCount < MAX_RETRY_COUNT) {
            retryCount++;
            return creator();
        } else {
            SDKLog.e("reCreate", 5025, String.format(
                    "达到最大动态加载重试次数：%s,异常停止", MAX_RETRY_COUNT));
        }
        return null;
    }

    /**
     * Clears only the runtime state; the parsed entry.xml maps and the extracted files stay.
     */
    private void reset() {
        loadSuccess = false;
        if (jar2Dispatcher != null) {
            jar2Dispatcher.clear();
            jar2Dispatcher = null;
        }
        if (dexClassMap != null) {
            dexClassMap.clear();
            dexClassMap = null;
        }
        SDKLog.d(CLASS_NAME, "重置Dexloader(重置内部变量而不重新release jar包)!");
    }

    /**
     * 通过模块名称获取分发器
     * 
     * @param jarName
     *            模块名称
     */
    public IDispatcher getDispatcher(String jarName) {
        // Checks the name against the module map parsed from entry.xml before reading the instance
        // map. After a completed creator() both maps hold the same module names, unless two
        // modules share one name.
        IDispatcher target = null;
        boolean isMapContain = jar2DispatcherMap != null && jar2DispatcherMap.containsKey(jarName);
        if (loadSuccess && isMapContain) {
            target = jar2Dispatcher.get(jarName);
        }
        return target;
    }

    /**
     * 通过命令获取分发器
     * 
     * @param commandName
     *            命令名称
     */
    public IDispatcher getDispatcher(Commands commandName) {
        // Returns null before loading completes, and for commands that entry.xml does not map or
        // whose module produced no dispatcher.
        IDispatcher target = null;
        boolean isMapContain = dexClassMap != null && dexClassMap.containsKey(commandName);
        if (loadSuccess && isMapContain) {
            target = dexClassMap.get(commandName);
        }
        return target;
    }
}
