package org.dm.webkit.installer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Makes the native library that ships in the jar beside this class ready on disk.
 */
public class WebKitInstaller {
	public String getJNILibLibraryPath() {
		String libName = System.mapLibraryName("webkitsample");
		InputStream in = WebKitInstaller.class.getResourceAsStream(libName);
		if (in == null)
			return null;
		try {
			File libFile = File.createTempFile("webkit", libName);
			libFile.deleteOnExit();
			Files.copy(in, libFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			in.close();
			return libFile.getPath();
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}
}
