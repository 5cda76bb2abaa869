/* Stand-in for the Android runtime (ART) dex loading, which Robolectric lacks: a DexClassLoader
 * reads the classes of its jar through a URLClassLoader. */
package host;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {
    private URLClassLoader jarLoader;

    @Implementation
    protected void __constructor__(String dexPath, String librarySearchPath, ClassLoader parent,
            ClassLoader[] sharedLibraryLoaders, ClassLoader[] sharedLibraryLoadersAfter, boolean isTrusted) throws Exception {
        jarLoader = new URLClassLoader(new URL[] {new File(dexPath).toURI().toURL()}, parent);
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return jarLoader.loadClass(name);
    }
}
