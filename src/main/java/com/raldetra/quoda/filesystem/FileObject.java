/*
 * Describes a file or folder on one of the app's filesystems: its name, absolute path, size and
 * the UUID of the owning filesystem, which getFilesystem resolves through FilesystemsManager.
 * Paths are made absolute when set, and equality compares the owning filesystem and the path, not
 * names or sizes.
 */
package com.raldetra.quoda.filesystem;

import java.io.File;
import java.text.DecimalFormat;

public class FileObject
{

	private String mName = null;
	
	private String mFilepath = null;
	
	private String mFilesystemUuid = null;
	
	private boolean mIsDir = false;
	
	private boolean mIsContainerFile = false;
	
	private long mSize = 0;
	
	private String mSizeDescription;

	/**
	 * The filesystem UUID is required and cannot be changed afterward; null throws
	 * IllegalArgumentException.
	 */
	public FileObject(boolean isDir, String filesystemUuid)
	{
		if (filesystemUuid == null)
		{
			throw new IllegalArgumentException("When creating a FileObject, the filesystemUuid parameter cannot be null");
		}
		
		mIsDir = isDir;
		mFilesystemUuid = filesystemUuid;
	}
	
	public void setName(String name)
	{
		mName = name;
	}
	
	/**
	 * Falls back to the last path segment when no name was set, e.g. path /a/b.txt gives b.txt.
	 */
	public String getName()
	{
		return mName != null ? mName : (mFilepath != null ? new File(mFilepath).getName() : null);
	}
	
	public String getFilesystemUuid()
	{
		return mFilesystemUuid;
	}
	
	public Filesystem getFilesystem()
	{
		return FilesystemsManager.getInstance().getFilesystem(mFilesystemUuid);
	}
	
	/**
	 * Stores the absolute form; null or empty clears the path, which hasParent reports as having
	 * no parent and equals treats as "/".
	 */
	public void setFilepath(String path)
	{
		if (path != null && path.length() > 0)
		{
			File f = new File(path);
			mFilepath = f.getAbsolutePath();
		} else
		{
			mFilepath = null;
		}
	}
	
	public String getFilepath()
	{
		return mFilepath;
	}
	
	public boolean isDir()
	{
		return mIsDir;
	}
	
	public void setIsContainerFile(boolean isContainer)
	{
		mIsContainerFile = isContainer;
	}
	
	public boolean isContainerFile()
	{
		return mIsContainerFile;
	}
	
	/**
	 * Returns false if the filepath is null or a root, e.g. "/" on Linux
	 */
	public boolean hasParent()
	{
		return mFilepath != null && new File(mFilepath).getParent() != null;
	}

	public void setSize(long size)
	{
		mSize = size;
		// The description is computed only here, so it stays null until setSize is called.
		mSizeDescription = generateSizeDescription();
	}
	
	public long getSize()
	{
		return mSize;
	}	

	/**
	 * Uses 1024-based units with at most one decimal: 1536 gives 1.5 KB, while 1024 gives 1024
	 * Bytes because each threshold must be strictly exceeded; negative sizes give an empty string.
	 */
	private String generateSizeDescription()
	{
		String description;
		
		if (mSize < 0)
		{
			description = "";
		} else
		{
			DecimalFormat oneDecimalPlaceFormat = new DecimalFormat("#.#");
			
			if (mSize > 1073741824)
			{
				description = oneDecimalPlaceFormat.format(mSize / 1073741824.0) + " GB";
			} else
			if (mSize > 1048576)
			{
				description = oneDecimalPlaceFormat.format(mSize / 1048576.0) + " MB";
			} else
			if (mSize > 1024)
			{
				description = oneDecimalPlaceFormat.format(mSize / 1024.0) + " KB";
			} else
			{
				description = Long.toString(mSize) + " Bytes";
			}
		}
		
		return description;
	}
	
	public String getSizeDescription()
	{
		return mSizeDescription;
	}
	
	public int getDrawableResource()
	{
		return 0;
	}
	
	/**
	 * Returns true if the two fileObjects are the same object, or reference the same file.
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean returnValue = false;
		
		if (o == this)
		{
			returnValue = true;
		} else
		if (o instanceof FileObject)
		{
			FileObject f = (FileObject)o;
			
			if (f.getFilesystemUuid().equals(this.getFilesystemUuid()))
			{
				File thisFile = new File(mFilepath != null ? mFilepath : "/");
				File filepathFile = new File(f.getFilepath() != null ? f.getFilepath() : "/");
				
				returnValue = thisFile.equals(filepathFile);
			}
		}
		
		return returnValue;
	}
	
}
