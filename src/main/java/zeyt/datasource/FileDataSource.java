/*
 * Wraps a disk file as a DataSource under a name given apart from the file's own; each
 * getInputStream opens a new stream, and delete removes the file.
 */
package zeyt.datasource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileDataSource implements DataSource {

	protected File file;
	protected String name;

	public FileDataSource(File f, String _name) {
		file = f;
		name = _name;
	}

	public String getName() {
		return name;
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	public boolean delete() {
		return file.delete();
	}
}
