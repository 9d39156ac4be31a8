/*
 * Downloads a gzip-compressed tar archive from an HTTP response and writes a database file to a
 * fixed location. The file is either copied straight from the archive or decrypted from an
 * encrypted entry. handleResponse passes the body to decompress, which scans entries for the plain
 * file, an encrypted file and its SHA-256 checksum. The encrypted path calls decryptFile with the
 * keys set through setEncryptionKeys, and an encrypted .tgz is unpacked by a recursive decompress
 * call. Failures become error codes that handleError records once and displayError later turns
 * into an alert, while hasUpdated reports whether the target file was written.
 */
package com.brivivik.whs.util.network;

import android.util.Log;

import com.brivivik.whs.app.IMoxiError;
import com.brivivik.whs.app.MoxiError;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.logging.LogManager;
import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;

public class URLSQLFileDelegate extends URLRequestDelegate implements IURLSQLFileDelegate {

	/**
	 * Buffer size in bytes used by copyStream for each read and write of decrypted data.
	 */
	public static final int BLOCKSIZE = 8192;
	
	private static final String TAG = URLSQLFileDelegate.class.getSimpleName();
	
	/**
	 * Name of the plain database entry; the encrypted and checksum entry names are built by
	 * appending suffixes to it.
	 */
	private String _expectedFilename;
	/**
	 * Target file for the database; its parent directory also receives the temporary encrypted,
	 * checksum and decrypted .tgz files, which decompress deletes in its finally block.
	 */
	private File _savedFile;
	/**
	 * Hex-encoded AES keys tried in order; while this is null, the encrypted path fails with code
	 * 7003.
	 */
	private List<String> _encryptionKeys;
	/**
	 * Becomes true once _savedFile is written and is never reset after construction.
	 */
	private boolean _updated;
	
	public URLSQLFileDelegate(IURLResponseDelegate delegate, List<NameValuePair> parameters, String expectedFilename, File savedFile) {
		super(delegate);
		this._parameters = parameters;
		this._expectedFilename = expectedFilename;
		this._savedFile = savedFile;
		
		_updated = false;
	}
	
	@Override
	public void handleResponse(HttpResponse response) {
		Log.i(TAG, "handle response (SQL): " + response.getStatusLine().getStatusCode());

		IMoxiError decompressStatus = null;
		// Only a 200 response is unpacked; any other status leaves decompressStatus null, so the
		// response goes straight to the superclass handler.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			InputStream zipStream = null;
			if (LogManager.isDebug()) {
				Log.d(TAG, "SQL File has changed; " + this._expectedFilename);
			}
			try {
				zipStream = response.getEntity().getContent();
				decompressStatus = decompress(zipStream);
			} catch (Exception e) {
				Log.e(TAG,"failed to get SQLite file", e);
				// Exceptions from reading the entity end as code 7000, the same code decompress
				// uses for its own exceptions.
				decompressStatus = new MoxiError(7000, "", new Object[]{});
			} finally {
				if (zipStream != null) 
					try {
						zipStream.close();
					} catch (IOException e) {
						Log.e(TAG, "Error closing zipStream", e);
					}
			}
		}
		
		
		// A null status means either a successful unpack or a non-200 response, and both go to the
		// superclass; any error code takes the handleError path instead.
		if (decompressStatus != null) {
			this.handleError(decompressStatus);
		} else {
			super.handleResponse(response);
		}
	}
	


	/**
	 * Returns null on success or an error. The plain entry is handled at once, while encrypted and
	 * checksum entries are only saved and processed after the whole archive is read, so their
	 * order in the tar does not matter.
	 */
	private IMoxiError decompress(InputStream zipStream) {
		Log.i(TAG, "decompress");
		IMoxiError error = null;
		GZIPInputStream gzipStream = null;
		TarInputStream tarInputStream = null;
		
		File encSQLFile = null;
		File checksumFile = null;
		File decSQLTarFile = null;
		
		try
		{
			gzipStream = new GZIPInputStream(zipStream);
			tarInputStream = new TarInputStream(gzipStream);
			TarEntry entry = tarInputStream.getNextEntry();
			
			
			// iterate thru the contents of the tar file looking for extra files we are 
			// interested in. 
			while (entry != null) {
				final String entryName = entry.getName();
				if (LogManager.isDebug()) {
					Log.d(TAG, "decompress " + entryName);
				}

				
				if (entryName.equals(_expectedFilename)) {
					if (LogManager.isDebug()) {
						Log.d(TAG, "decompress found " + entryName);
					}
					
					if (!_savedFile.exists()) {
						_savedFile.getParentFile().mkdirs();
					}
					final FileOutputStream destination = new FileOutputStream(_savedFile);
					try {
						// copyEntryContents copies only the current entry; flushing and syncing
						// the descriptor forces the bytes to storage before the stream is closed.
						tarInputStream.copyEntryContents(destination);
						destination.flush();
						destination.getFD().sync();
					} finally {
						destination.close();
					}
					if (LogManager.isDebug()) {
						Log.d(TAG, "new DB file: "+_savedFile.getName()+", length is: "+_savedFile.length()+"");
					}
					
					_updated = true;
					
					// the plain database file needs no decryption
					return error;
				} else if (entryName.equals(_expectedFilename+".tgz.enc") ||
						   entryName.equals(_expectedFilename+".enc") ) {
					if (LogManager.isDebug()) {
						Log.d(TAG, "tgz.enc found:" + entryName);
					}
					
					if (!_savedFile.exists()) {
						_savedFile.getParentFile().mkdirs();
					}
					// Saved beside the target under its entry name, e.g. with an expected name of
					// data.db the entry data.db.tgz.enc becomes a sibling file of that name.
					encSQLFile = new File(_savedFile.getParent(),entryName);
					final FileOutputStream destination = new FileOutputStream(encSQLFile);
					try {
						tarInputStream.copyEntryContents(destination);
						destination.flush();
						destination.getFD().sync();
					} finally {
						destination.close();
					}
					
					if (LogManager.isDebug()) {
						Log.d(TAG, "tgz.enc found:" + entryName+ (encSQLFile.exists()?" exists":" not exists"));
					}
					
				} else if (entryName.equals(_expectedFilename+".tgz.enc.sha-256") ||
						   entryName.equals(_expectedFilename+".enc.sha-256") ) {
					if (!_savedFile.exists()) {
						_savedFile.getParentFile().mkdirs();
					}
					
					checksumFile = new File(_savedFile.getParent(),entryName);
					final FileOutputStream destination = new FileOutputStream(checksumFile);
					try {
						tarInputStream.copyEntryContents(destination);
						destination.flush();
						destination.getFD().sync();
					} finally {
						destination.close();
					}
				}
				
				entry = tarInputStream.getNextEntry();  // get next tarfile content item and loop
			}
			
			
			
			
			// Both the encrypted data and its checksum are required; either one missing gives code
			// 7004 with a message naming which.
			if (encSQLFile==null) {
				Log.e(TAG, "Data not found");
				error = new MoxiError(7004, "Data not found", new Object[]{});
			} else if (checksumFile==null) {
				Log.e(TAG, "Missing checksum file");
				error = new MoxiError(7004, "Missing checksum file", new Object[]{});
			} else {
				// an encrypted tarball is decrypted to a .tgz file first and then unpacked
				final boolean usesTarFiles = encSQLFile.getName().contains(".tgz");
				// For expected name data.db, the entry data.db.tgz.enc is decrypted to data.db.tgz
				// and then unpacked, while data.db.enc is decrypted straight into _savedFile.
				if (usesTarFiles) {
					decSQLTarFile = new File(_savedFile.getParent(),_expectedFilename+".tgz");
				}
				// Key decoding and cipher setup in decryptFile throw rather than return an error,
				// so a malformed key lands in the outer catch below as code 7000.
				error = decryptFile(encSQLFile, checksumFile, usesTarFiles?decSQLTarFile:_savedFile, _encryptionKeys);
				if ((error==null) && usesTarFiles) {
					//  need to open the tar file and decompress the file on the file system			
					InputStream strm = new FileInputStream(decSQLTarFile);
					try {
						// The recursive call scans the decrypted archive the same way: if it holds
						// the plain entry, _savedFile is written and null returned, otherwise the
						// error comes back as 7004 or 7000.
						error = decompress(strm);
					}
					finally {
						if (strm!=null) {
							strm.close();
						}
					}
				}
				if (error==null) {
					_updated = true;
				}

				if (LogManager.isDebug()) {
					Log.d(TAG, "decompress wrote "+_savedFile.getAbsolutePath());
				}
			}
		} 
		catch (Exception e) {
			Log.e(TAG,"failed to get SQLite file", e);
			error = new MoxiError(7000, "", new Object[]{});
		}
		finally {
			// Temporary files are removed whether decryption succeeded or not.
			try {
				if (gzipStream != null)
					gzipStream.close();
				if (tarInputStream != null)
					tarInputStream.close();
				if (encSQLFile != null)
					encSQLFile.delete();
				if (checksumFile != null)
					checksumFile.delete();
				if (decSQLTarFile != null)
 					decSQLTarFile.delete();
			} 
			catch (IOException e) {
				Log.e(TAG, "Error closing streams", e);
			}
		}
		if (LogManager.isDebug()) {
			Log.d(TAG, "decompressed");
		}

		return error;
	}
	
	
	/**
	 * try each of the keys in the list to see if one works
	 * 
	 */
	private IMoxiError decryptFile(File srcFile, File checksumFile, File destFile, List<String> keys) throws Exception {
		Log.i(TAG, "decryptFile");
		IMoxiError error = null;
		// A null or empty key list yields 7003 without touching any file.
		if ((keys == null) || (keys.size()==0)) {
			error = new MoxiError(7003, "", new Object[]{});
		}
		if (error == null) {
			// Stops at the first key whose attempt returns null; if every key fails, the last
			// key's error is returned and destFile holds that attempt's output.
			for (String key : keys) {
				error = decryptFile(srcFile, checksumFile, destFile, key);
				if (error == null) {
					break;
				}
			}
		}
		
		return error;
	}
	
	/**
	 * Decrypts srcFile into destFile with one hex key and compares the SHA-256 of the decrypted
	 * bytes with the first line of checksumFile, returning 7001 on a mismatch or on any exception
	 * inside the try block.
	 */
	private IMoxiError decryptFile(File srcFile, File checksumFile, File destFile, String key) throws Exception {

		if (LogManager.isDebug()) {
			Log.d(TAG, "decryptFile: trying key");
		}
		IMoxiError error = null;
		
		final byte[] iv = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
		
		final IvParameterSpec  ivParameterSpec = new IvParameterSpec(iv);

    	final String mode = "CBC";
    	final String padding = "PKCS5Padding";

    	final String transformation = "AES/"+mode+"/"+padding;
    	final Cipher cipher = Cipher.getInstance(transformation);
    	// A key that is not valid hex, or that decodes to a length AES rejects, throws here or in
    	// init, outside the try, so the exception propagates up to decompress.
    	final byte[] keynmb = Hex.decodeHex(key.toCharArray());
    	final Key sks = new SecretKeySpec(keynmb, "AES");
    	cipher.init(Cipher.DECRYPT_MODE, sks, ivParameterSpec);
				
		CipherInputStream  cis = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		DigestInputStream mdis = null;
		try {
			if (LogManager.isDebug()) {
				Log.d(TAG,"Encrypted file name:"+srcFile.getAbsolutePath());
			}
			
			fis = new FileInputStream(srcFile);
			fos = new FileOutputStream(destFile);				
			cis = new CipherInputStream(fis, cipher);
			final String checksum = this.readCheckSum(checksumFile);				
			MessageDigest md = MessageDigest.getInstance("sha-256");
			// The digest wraps the cipher stream, so it is computed over the plaintext as it is
			// copied, not over the encrypted file.
			mdis = new DigestInputStream(cis, md);
			if (LogManager.isDebug()) {
				Log.d(TAG,"decrypting...");
			}
			copyStream(mdis, fos);
			final byte[] rawCheckSum = md.digest();
			final String decryptCheckSum = this.toHexString(rawCheckSum);

			// The comparison is exact and encodeHex yields lowercase hex, so uppercase digits or
			// stray spaces in the checksum file fail; an empty checksum file gives a null line,
			// whose NullPointerException is caught below as 7001.
			if (!checksum.equals(decryptCheckSum)) {
				Log.w(TAG, "decryptFile checksum does not match");
				error = new MoxiError(7001, "Checksum does not match.", new Object[]{});
			} else if (LogManager.isDebug()) {
				Log.d(TAG, "decryptFile checksum matches");
			}
		} catch (Exception e) {
			Log.e(TAG, "Error decryping SQL ", e);
			error = new MoxiError(7001, e.getLocalizedMessage(), new Object[]{});
		} finally {
			// Flush and sync run before the closes so the decrypted file reaches storage even when
			// decryption failed part way.
			try {
				if (fos != null)
					fos.flush();
				if (fos != null)
					fos.getFD().sync();
			} finally {
				if (fis != null)
					fis.close();
				if (fos != null)
					fos.close();
				if (cis != null)
					cis.close();
				if (mdis != null)
					mdis.close();
			}
		
		}

				
		return error;
	}
	
	private String toHexString(byte[] ba) {
		if (ba==null) {
			return null;
		}
		return new String(Hex.encodeHex(ba));
	}
	
	/**
	 * Only the first line is used; readLine drops its line terminator, and anything after it is
	 * ignored.
	 */
	private String readCheckSum(File checksumFile) throws IOException {
		final BufferedReader reader = new BufferedReader(new FileReader(checksumFile));
		final String line = reader.readLine();
		reader.close();
		return line;		
	}
	
	private void copyStream(DigestInputStream cis, FileOutputStream fos) throws Exception {
	    byte[] buffer = new byte[BLOCKSIZE];
	    int fileCount;
	    // Reading to end of stream drives both decryption and hashing, so md holds the full
	    // plaintext hash only after this loop finishes.
	    while((fileCount = cis.read(buffer))!= -1) {
	        fos.write(buffer, 0, fileCount);
	    }
	    fos.flush();
	}

	@Override
	public void handleError(IMoxiError error) {
		if (error != null) {
			Log.e(TAG,"Handling error: "+error.getErrorCode());
		}
		// Only the first error is kept and later calls are ignored. The four file-handling codes
		// end the download with that code as status; any other code goes to the superclass.
		if (this._error == null) {
			this._error = error;
			switch (_error.getErrorCode()) {
			case 7000:
			case 7001:
			case 7003:
			case 7004:
				this._statusCode = _error.getErrorCode();
				this.downloadComplete();
				break;
			default:
				super.handleError(error);
			}
		}
	}

	/**
	 * Switches on the status code, not the error's own code. Codes 7000, 7001, 7003 and 7004 show
	 * the file-access alert with the request name, status and error code, other codes fall back to
	 * the general display, and the result says whether something was shown.
	 */
	public static boolean displayError( int statusCode, IMoxiError error, String requestName ) {
		boolean displayed = true;

		Log.e( TAG, String.format( "%s SQL delegate error - status code: %d, error: %d", requestName, statusCode, error.getErrorCode() ) );
		switch ( statusCode ) {
			case 7000:
			case 7001:
			case 7003:
			case 7004: {
				MoxiSharedPreferences.displayAlert ("alert_file_access_error", null, requestName, String.valueOf( statusCode ), String.valueOf( error.getErrorCode() ) );
				break;
			}
			default:
				displayed = URLRequestDelegate.displayError( statusCode, error, requestName );
		}

		return displayed;
	}

	@Override
	public boolean displayError() {
		// A missing request throws instead of returning false.
		if (this._request == null) {
			throw new RuntimeException("Request not set for display error");
		}

		final IURLRequest r_request = this._request.get();

		// No alert while the request will be retried, so only the final failure is shown.
		if (r_request.willRetry()) {
			return false;
		} else {
			return  URLSQLFileDelegate.displayError( this._statusCode, this._error, r_request.getName() );

		}

	}

	@Override
	public void setEncryptionKeys(List<String> keys) {
		_encryptionKeys = keys;
	}
	
	@Override
	public List<String> getEncryptionKeys() {
		return _encryptionKeys;
	}

	
	/**
	 * indicates whether a new file was written
	 */
	@Override
	public boolean hasUpdated() {
		return _updated;
	}
	
	@Override
	public File getSavedFile() {
		return _savedFile;
	}
	
}
