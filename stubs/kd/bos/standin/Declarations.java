/*
 * Part of the host stand-in: reads the plain files in src/main/resources that hold what the host's
 * metadata would say, and makes the classes they name.
 */
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class Declarations {

    private Declarations() {
    }

    /** The declarations of the resource; none when it is not there. */
    public static Properties load(String resource) {
        Properties declarations = new Properties();
        try (InputStream in = Declarations.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                declarations.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
        return declarations;
    }

    /** A new object of the named class, made by its no-argument constructor. */
    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make " + className, e);
        }
    }
}
