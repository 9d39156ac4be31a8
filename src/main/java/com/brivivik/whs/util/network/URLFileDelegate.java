/*
 * Writes the buffered response bytes to disk. When a separate target file is given, the bytes are
 * written there, any existing default file is deleted, and the target is renamed over it;
 * renameTo's result is returned. Otherwise the bytes go straight to the default file and true is
 * returned.
 */
package com.brivivik.whs.util.network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.NameValuePair;

public class URLFileDelegate extends URLDataDelegate
{
	public URLFileDelegate(IURLResponseDelegate responseDelegate)
	{
		super(responseDelegate);
	}

	public URLFileDelegate(IURLResponseDelegate responseDelegate, List<NameValuePair> parameters)
	{
		super(responseDelegate, parameters);

	}

	public boolean saveBufferAs(File file, File defaultFile) throws IOException
	{
		boolean result = true;

		if (file != null)
		{
			saveAs(file);

			if(defaultFile.exists())
			{
				defaultFile.delete();
			}

			result = file.renameTo(defaultFile);
		}
		else
		{
			saveAs(defaultFile);
		}

		return result;
	}

	private void saveAs(File file) throws IOException
	{
		OutputStream output = new FileOutputStream(file);
		try
		{
			output.write(getBuffer());
			output.flush();
		}
		finally
		{
			output.close();
		}
	}
}
