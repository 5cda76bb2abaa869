/*
 * Reads an encoded entry.xml file, decodes it to text and walks it with a pull parser. It collects
 * the project's version and minimum space, each module's entry class and jar, and a map from
 * command names to module names. The results stay on the instance, and callers read them back
 * through the getters after parser() returns. If the path is empty, the maps stay as they were,
 * null on a fresh instance. If the file cannot be decoded, both maps come back empty.
 */
package cn.uc.paysdk.dex;

import android.text.TextUtils;

import cn.uc.paysdk.common.security.Base64DecoderException;
import cn.uc.paysdk.common.security.SecurityUtil;
import cn.uc.paysdk.common.security.StreamUtil;
import cn.uc.paysdk.common.utils.NativeApi;
import cn.uc.paysdk.face.Commands;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class JarEntryParser {
    private static final String CLASS_NAME = "JarEntryParser";
    
    private final static String XML_PROJECT = "project";
    private final static String XML_PROJECT_VE = "ve";
    private final static String XML_PROJECT_MIN_SPACE = "minspace";
    private final static String XML_ENTRY_MODULE = "entry";
    private final static String XML_ENTRY_MODULE_NAME = "name";
    private final static String XML_ENTRY_MODULE_ENTRY_CLASS = "entryclass";
    private final static String XML_ENTRY_MODULE_ENTRY_JAR = "entryjar";
    private final static String XML_JAR_CMD = "jarApi";
    private final static String XML_JAR_CMD_NAME = "name";
    private final static String XML_JAR_CMD_ENTRY = "entry";

    /** 命令到jar包映射 */
    private HashMap<Commands, String> cmd2JarMap;

    /** 入口类到jar包所在路径及jar包名称映射 */
    private LinkedHashMap<String, DispatcherPath> jar2DispatcherMap;

    // 资源总版本
    private String mVersion;

    /**
     * Kept when the project element has no minspace attribute.
     */
    private int minSpace = 2;

    /**
     * 解析XML配置
     */
    public void parser(String filePath) throws IOException, XmlPullParserException {
        if (!TextUtils.isEmpty(filePath)) {
            cmd2JarMap = new HashMap<Commands, String>();
            jar2DispatcherMap = new LinkedHashMap<String, DispatcherPath>();

            String xml = decryptXmlConfig(filePath);

            if (xml != null) {
                try {
                    XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();

                    // 关闭属性校验(xml头或root节点的相关属性)
                    pullParserFactory.setValidating(false);

                    XmlPullParser parser = pullParserFactory.newPullParser();
                    parser.setInput(new StringReader(xml));
                    // -1 matches no pull-parser event, so the first pass skips the tag checks and
                    // just advances.
                    int eventType = -1;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            String strNode = parser.getName();
                            // Tags are matched by name alone, regardless of nesting, so an entry
                            // or jarApi element anywhere in the document is picked up.
                            if (XML_PROJECT.equals(strNode)) {
                                String version = parser.getAttributeValue(null,
                                        XML_PROJECT_VE);
                                String ms = parser.getAttributeValue(null,
                                        XML_PROJECT_MIN_SPACE);
                                if (ms != null) {
                                    // A value that is not a number throws NumberFormatException,
                                    // which the catch blocks below do not handle.
                                    minSpace = Integer.parseInt(ms);
                                }

                                mVersion = version;

                            } else if (XML_JAR_CMD.equals(strNode)) {
                                // 读取命令与jar包映射文件
                                String cmd = parser.getAttributeValue(null,
                                        XML_JAR_CMD_NAME);
                                String jar = parser.getAttributeValue(null,
                                        XML_JAR_CMD_ENTRY);
                                // Command names that Commands does not recognise are dropped. A
                                // repeated command keeps the module given last.
                                if(Commands.getCommand(cmd) != null){
                                cmd2JarMap.put(Commands.getCommand(cmd), jar);
                                }

                            } else if (XML_ENTRY_MODULE.equals(strNode)) {
                                DispatcherPath path = new DispatcherPath();

                                String name = parser.getAttributeValue(null,
                                        XML_ENTRY_MODULE_NAME);
                                String entryClass = parser.getAttributeValue(
                                        null, XML_ENTRY_MODULE_ENTRY_CLASS);
                                String entryJar = parser.getAttributeValue(null,
                                        XML_ENTRY_MODULE_ENTRY_JAR);
                                path.entryClass = entryClass;
                                path.entryjar = entryJar;
                                // A repeated module name replaces the earlier value but keeps its
                                // first position in iteration order. Missing attributes are stored
                                // as null.
                                jar2DispatcherMap.put(name, path);
                            }
                        }
                        eventType = parser.next();
                    }
                } catch (IOException e) {
                    // Rethrows with a fixed message, and the original cause is not attached.
                    throw new IOException("读取Jar配置文件出错");
                }catch(XmlPullParserException xpe){
                    throw new XmlPullParserException("解析Jar配置文件出错");
                }
            }
        }
    }

    public int getMinRequireSpace() {
        return minSpace;
    }

    /**
     * The native decoder is tried first. A missing or unreadable file, an IOException or a
     * NullPointerException becomes an IOException. Any other failure falls back to decrypting the
     * file with the client key, and if that also fails the method returns null.
     */
    private String decryptXmlConfig(String filePath) throws IOException {
        String xml = null;

        try {
            byte[] buffer = NativeApi.decode(StreamUtil
                    .toByteArray(new FileInputStream(new File(filePath))));
            // Decodes the bytes with the platform default charset.
            xml = new String(buffer);
        } catch(FileNotFoundException fe){
            throw new IOException("找不到XML文件或文件不可读");
        }catch (IOException ioe) {
            throw new IOException("entry.xml读取错误");
        }catch (NullPointerException e) {
            throw new IOException("NativeApi.decode失败，请检查");
        }catch (Throwable t) {
            // 回退为客户端密钥解密
            try {
                // The fallback reads the file again from disk rather than reusing bytes from the
                // first attempt.
                xml = SecurityUtil
                        .decryptM9ByClientKey(StreamUtil
                                .toByteArray(new FileInputStream(new File(
                                        filePath))));
            } catch (Base64DecoderException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return xml;
    }

    /**
     * Get mapping
     */
    public HashMap<Commands, String> getMapping() {
        return cmd2JarMap;
    }

    /**
     * Get module mapping
     */
    public LinkedHashMap<String, DispatcherPath> getModuleMap() {
        return jar2DispatcherMap;
    }

    public String getVE() {
        return mVersion;
    }

    /**
     * One module's entry class name and jar file name as read from an entry element. Either may be
     * null when its attribute is missing.
     */
    public static class DispatcherPath {
        public String entryClass;
        public String entryjar;
    }
}
