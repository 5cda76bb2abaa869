/*
 * Checks the module loader end to end under Robolectric. creator must build the
 * command-to-dispatcher map from the packaged jars. A released entry.xml that maps a command to an
 * unlisted module must be replaced. JarEntryParser must read the shipped entry.xml. Each test
 * starts from Host.start, and encrypted entry files come from Fixtures.encode.
 */
package cn.uc.paysdk;

import static org.junit.Assert.*;

import android.app.Application;

import cn.uc.paysdk.dex.DexLoader;
import cn.uc.paysdk.dex.JarEntryParser;
import cn.uc.paysdk.face.Commands;
import cn.uc.paysdk.face.IDispatcher;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DexLoaderTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    /**
     * getField finds public fields only; reflection is used because the module classes come from a
     * separate class loader and are known here only by name.
     */
    private static Object field(Object o, String name) throws Exception {
        return o.getClass().getField(name).get(o);
    }

    @Test
    public void creatorLoadsAndRegistersModulesFromReleasedJars() throws Exception {
        Map<Commands, IDispatcher> map = DexLoader.getInstance().creator();
        assertNotNull(map);
        IDispatcher init = map.get(Commands.INIT);
        IDispatcher pay = map.get(Commands.PAY);
        assertEquals("cn.uc.paysdk.stub.InitModule", init.getClass().getName());
        assertEquals("cn.uc.paysdk.stub.PayModule", pay.getClass().getName());
        assertTrue(init.getClass().getClassLoader() instanceof dalvik.system.DexClassLoader
                || init.getClass().getClassLoader().getClass().getName().contains("URLClassLoader"));
        for (IDispatcher d : Arrays.asList(init, pay)) {
            // register must have stored the SDK version, the singleton listener and the very map
            // creator returned, in public fields the module declares.
            assertEquals("7.0.1.0", field(d, "version"));
            assertSame(SdkListener.getSdkListener(), field(d, "listener"));
            assertSame(map, field(d, "dispatchers"));
        }
        assertSame(pay, DexLoader.getInstance().getDispatcher(Commands.PAY));
        // The string lookup must give the same object as the enum lookup; the lower-case name pay
        // resolves to PAY.
        assertSame(pay, DexLoader.getInstance().getDispatcher("pay"));
        DexLoader.destroy();
        assertNotNull(DexLoader.getInstance().creator());
    }

    @Test
    public void brokenReleasedEntryIsWipedAndReleasedAgain() throws Exception {
        File jars = new File(app.getFilesDir(), "UCPaySDK/jars");
        jars.mkdirs();
        // Released entry.xml whose jarApi names a module absent from the entry list.
        java.nio.file.Files.copy(new File(Fixtures.encode("<project ve=\"7.0.1.0\" minspace=\"2\">"
                + "<entry name=\"init\" entryclass=\"cn.uc.paysdk.stub.InitModule\" entryjar=\"init.jar\"/>"
                + "<jarApi name=\"PAY\" entry=\"gone\"/></project>", app)).toPath(),
                new File(jars, "entry.xml").toPath());
        // Copying the packaged init.jar keeps the listed module present, so the jarApi pointing at
        // gone is the only defect.
        java.nio.file.Files.copy(app.getAssets().open("UCPaySDK/jars/init.jar"), new File(jars, "init.jar").toPath());
        Map<Commands, IDispatcher> map = DexLoader.getInstance().creator();
        assertNotNull(map);
        // The planted file lists only init, so two entries show creator dropped it and released
        // the packaged files again.
        assertEquals(2, map.size());
    }

    @Test
    public void parserReadsShippedEntryAndFailsOnMissingFile() throws Exception {
        File f = new File(app.getFilesDir(), "entry.xml");
        java.nio.file.Files.copy(app.getAssets().open("UCPaySDK/jars/entry.xml"), f.toPath());
        JarEntryParser parser = new JarEntryParser();
        parser.parser(f.getPath());
        assertEquals("7.0.1.0", parser.getVE());
        assertEquals(2, parser.getMinRequireSpace());
        // Comparing as lists checks order too: the module map must list init before pay.
        assertEquals(Arrays.asList("init", "pay"), Arrays.asList(parser.getModuleMap().keySet().toArray()));
        assertEquals("init", parser.getMapping().get(Commands.INIT));
        assertEquals("pay", parser.getMapping().get(Commands.PAY));

        JarEntryParser unknown = new JarEntryParser();
        unknown.parser(Fixtures.encode("<project ve=\"1\"><jarApi name=\"REFUND\" entry=\"pay\"/></project>", app));
        // REFUND is no Commands value, so its jarApi is dropped instead of failing the parse.
        assertTrue(unknown.getMapping().isEmpty());
        try {
            new JarEntryParser().parser(new File(app.getFilesDir(), "none.xml").getPath());
            fail();
        } catch (IOException expected) {
        }
    }
}
