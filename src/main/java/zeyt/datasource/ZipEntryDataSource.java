package zeyt.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * One entry of an open zip file; the zip itself is not deleted.
 */
public class ZipEntryDataSource implements DataSource {

	protected ZipFile zipFile;
	protected ZipEntry zipEntry;

	public ZipEntryDataSource(ZipFile zf, ZipEntry ze) {
		zipFile = zf;
		zipEntry = ze;
	}

	public String getName() {
		return zipEntry.getName();
	}

	public InputStream getInputStream() throws IOException {
		return zipFile.getInputStream(zipEntry);
	}

	public boolean delete() {
		return false;
	}
}
