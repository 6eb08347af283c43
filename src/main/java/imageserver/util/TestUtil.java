/*
 * Locates and reads test resource files for unit tests. getFilePath resolves a file name against
 * the classpath directory of the test object's package, and readFileToString loads a whole file as
 * one string.
 */
package imageserver.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class TestUtil {

    public static String getFilePath(Object unitTestObject, String testFileName) {
        Class c = unitTestObject.getClass();
        Package p = c.getPackage();
        String packageName = p.getName();
        String packagePath = packageName.replace('.', '/');
        packagePath = '/' + packagePath;
        // The file part of a resource URL is percent-encoded, so a space appears as %20; the
        // decode below turns it back into a usable path.
        String currentDir = unitTestObject.getClass()
                                        .getResource(packagePath)
                                        .getFile();

        try {
			currentDir = URLDecoder.decode(currentDir, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

        File testFile = new File(currentDir, testFileName);

        if (!testFile.exists()) {
            throw new RuntimeException("Path doesn't exist: " + 
                                       testFile.getAbsolutePath());
        }

        return testFile.getAbsolutePath();
    }

    public static String readFileToString(String filePath) {
        String result = null;

        try {
            BufferedReader reader = new BufferedReader(new FileReader(filePath));
            StringBuffer buf = new StringBuffer();
            String read = null;

            // readLine drops line terminators, so the lines are joined with no separator: a file
            // holding "a" and "b" on two lines yields "ab".
            while ((read = reader.readLine()) != null) {
                buf.append(read);
            }

            result = buf.toString();
        } catch (IOException e) {
            throw new RuntimeException("IOException: " + e.getMessage());
        }

        return result;
    }

}
