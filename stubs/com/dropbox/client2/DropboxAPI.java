// Stand-in for the Dropbox "client2" SDK (not served by Maven Central; the real service can't be reached):
// the called calls of DropboxAPI, working on a local folder instead of a Dropbox account. Dropbox path
// "/a/b" is <root>/a/b, where <root> is the system property "dropbox.standin.root" (default:
// <java.io.tmpdir>/dropbox-standin). Every call throws DropboxUnlinkedException while the session has no token.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DropboxAPI<S extends Session>
{
	private final S mSession;

	public DropboxAPI(S session)
	{
		mSession = session;
	}

	public S getSession()
	{
		return mSession;
	}

	public static class Entry
	{
		public String path;
		public boolean isDir;
		public long bytes;
		public List<Entry> contents;

		public String fileName()
		{
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException
	{
		File file = existing(path);
		Entry entry = entry(path, file);
		if(entry.isDir && list)
		{
			entry.contents = new ArrayList<Entry>();
			String prefix = path.endsWith("/") ? path : path + "/";
			File[] children = file.listFiles();
			if(children != null)
				for(File child : children)
					entry.contents.add(entry(prefix + child.getName(), child));
		}
		return entry;
	}

	/**
	 * The rev and listener arguments are ignored: the real SDK downloads the named revision and
	 * reports progress to the listener, while this stub always copies the current local file and
	 * never calls the listener.
	 */
	public Entry getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException
	{
		File file = existing(path);
		if(file.isDirectory())
			throw new DropboxException("Path is a folder: " + path);
		try
		{
			InputStream in = new FileInputStream(file);
			try
			{
				copy(in, os);
			}
			finally
			{
				in.close();
			}
		}
		catch(IOException e)
		{
			throw new DropboxException(e.getMessage());
		}
		return entry(path, file);
	}

	public Entry putFileOverwrite(String path, InputStream is, long length, ProgressListener listener) throws DropboxException
	{
		return write(local(path), path, is);
	}

	/** Never replaces: an existing file of that name makes the upload land as "name (1).ext" and so on. */
	public Entry putFile(String path, InputStream is, long length, String parentRev, ProgressListener listener) throws DropboxException
	{
		File file = local(path);
		String name = file.getName();
		int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
		for(int n = 1; file.exists(); n++)
			file = new File(file.getParentFile(), name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
		return write(file, path.substring(0, path.lastIndexOf('/') + 1) + file.getName(), is);
	}

	public Entry createFolder(String path) throws DropboxException
	{
		File folder = local(path);
		if(folder.exists())
			throw new DropboxException("A file or folder already exists at " + path);
		if(!folder.mkdirs())
			throw new DropboxException("Unable to create folder " + path);
		return entry(path, folder);
	}

	private Entry write(File file, String path, InputStream is) throws DropboxException
	{
		if(file.isDirectory())
			throw new DropboxException("A folder exists at " + path);
		file.getParentFile().mkdirs();
		try
		{
			OutputStream out = new FileOutputStream(file);
			try
			{
				copy(is, out);
			}
			finally
			{
				out.close();
			}
		}
		catch(IOException e)
		{
			throw new DropboxException(e.getMessage());
		}
		return entry(path, file);
	}

	private Entry entry(String path, File file)
	{
		Entry entry = new Entry();
		entry.path = path;
		entry.isDir = file.isDirectory();
		entry.bytes = entry.isDir ? 0 : file.length();
		return entry;
	}

	private File existing(String path) throws DropboxException
	{
		File file = local(path);
		if(!file.exists())
			throw new DropboxException("Path not found: " + path);
		return file;
	}

	/** Checks the link, then maps a Dropbox path to the local folder. */
	private File local(String path) throws DropboxUnlinkedException
	{
		AccessTokenPair token = mSession.getAccessTokenPair();
		if(token == null || token.key == null || token.key.length() == 0)
			throw new DropboxUnlinkedException();
		File root = new File(System.getProperty("dropbox.standin.root", new File(System.getProperty("java.io.tmpdir"), "dropbox-standin").getPath()));
		root.mkdirs();
		return new File(root, path);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		int read;
		while((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
	}
}
