package zeyt.datasource;

import java.io.IOException;
import java.io.InputStream;

/**
 * A named piece of data to store somewhere else (a file, a zip entry).
 */
public interface DataSource {

	/** The target name, which may hold sub-folders. */
	public String getName();

	public InputStream getInputStream() throws IOException;

	/** Deletes the source once it is stored; false where nothing was deleted. */
	public boolean delete();
}
