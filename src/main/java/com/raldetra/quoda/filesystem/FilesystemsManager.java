/*
 * Keeps the registry of available filesystems: the local one, linked Dropbox and Google Drive
 * accounts, and servers stored through ServersDatabaseHandler. load() rebuilds the whole list.
 * Adding, updating and deleting keep the list sorted, and they mirror server changes to the
 * database and cloud removals to deleteAccount(). Entries are looked up by UUID. list() returns
 * the live list rather than a copy.
 */
package com.raldetra.quoda.filesystem;

import com.raldetra.quoda.DataController;
import com.raldetra.quoda.DataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class FilesystemsManager extends DataManager {
	
	public FilesystemsManager(DataController coordinator) {
		super(coordinator);
	}
	
	/**
	 * This stays null until load() runs, so getFilesystem and the other methods need load() to
	 * have been called first.
	 */
	private ArrayList<Filesystem> mFilesystems;
	private Object mFilesystemsLock = new Object();
	
	@Override
	public void receiveEvent(int eventCode, Object[] data) {
		//Ignore
	}
	
	@Override
	public void onLowMemory() {
		//Not necessary
	}
	
	/**
	 * A linear scan by UUID that returns null when nothing matches, for example after a server has
	 * been deleted.
	 */
	public Filesystem getFilesystem(String uuid) {
		synchronized (mFilesystemsLock) {
			Iterator<Filesystem> iter = mFilesystems.iterator();
			while (iter.hasNext()) {
				Filesystem fs = iter.next();
				if (fs.getUuid().equals(uuid)) {
					return fs;
				}
			}
		}
		return null;
	}
	
	public static FilesystemsManager getInstance() {
		// Returns the manager registered with DataController rather than creating a new one.
		return (FilesystemsManager) DataController.getInstance().getDataManager(FilesystemsManager.class);
	}
	
	@Override
	public void load() {
		synchronized (mFilesystemsLock) {
			// A reload clears the existing list instead of replacing it, so a list returned
			// earlier by list() shows the new contents.
			if (mFilesystems == null) {
				mFilesystems = new ArrayList<Filesystem>();
			} else {
				mFilesystems.clear();
			}
			
			loadLocalFilesystem();
			loadCloudServices();
			loadServers();
			setLoaded(true);
			// This final sort orders the combined list; the sorts inside each loader only ran on
			// partial lists.
			sortList();
		}
	}
	
	private void loadLocalFilesystem() {
		LocalFilesystem localSystem = new LocalFilesystem();
		mFilesystems.add(localSystem);
		sortList();
	}
	
	private void loadCloudServices() {
		Dropbox dropbox = new Dropbox();
		// A cloud service is added only when accountLinked() reports a linked account.
		if (dropbox.accountLinked()) {
			mFilesystems.add(dropbox);
		}
		
		GoogleDrive gdrive = new GoogleDrive();
		if (gdrive.accountLinked()) {
			mFilesystems.add(gdrive);
		}
		sortList();
	}
	
	private void loadServers() {
		ServersDatabaseHandler serversDb = new ServersDatabaseHandler();
		ArrayList<Server> servers = serversDb.getAllServers();
		mFilesystems.addAll(servers);
		sortList();
	}

	/**
	 * Maps a class to a new instance; any other CloudService subclass gives null.
	 */
	public CloudService createCloudServiceInstance(Class<? extends CloudService> serviceType) {
		return serviceType == GoogleDrive.class ? new GoogleDrive() :
			serviceType == Dropbox.class ? new Dropbox() : null;
	}
	
	/**
	 * Duplicates are judged by class, not by UUID, so a second Dropbox or Google Drive entry is
	 * refused and the method returns false.
	 */
	public boolean addCloudService(CloudService service) {
		for (Filesystem fs : mFilesystems) {
			if (fs.getClass().equals(service.getClass())) {
				return false;
			}
		}
		mFilesystems.add(service);
		sortList();
		return true;
	}
	
	public ArrayList<Filesystem> list() {
		return mFilesystems;
	}
	
	public void deleteFilesystem(String uuid) {
		Filesystem fs = getFilesystem(uuid);
		deleteFilesystem(fs);
	}
	
	public void deleteFilesystem(Filesystem filesystem) {
		// The local filesystem can never be removed. Entries are matched by UUID, and a removed
		// entry then has its cloud account deleted or its server row removed from the database.
		if (filesystem == null || filesystem instanceof LocalFilesystem) {
			return;
		}

		for (int i = 0; i < mFilesystems.size(); i++) {
			Filesystem fs = mFilesystems.get(i);
			if (fs.getUuid().equals(filesystem.getUuid())) {
				mFilesystems.remove(fs);
				
				if (filesystem instanceof CloudService) {
					((CloudService) filesystem).deleteAccount();
				} else if (filesystem instanceof Server) {
					new ServersDatabaseHandler().deleteServer((Server) filesystem);
				}
			}
		}
	}
	
	/**
	 * Uses the same class-to-instance mapping for FTP, FTPS and SFTP servers; unknown types give
	 * null.
	 */
	public Server createServer(Class<? extends Server> type) {
		return type == FTPServer.class ? new FTPServer() :
					type == FTPSServer.class ? new FTPSServer() :
					type == SFTPServer.class ? new SFTPServer() :
				null;
	}
	
	public void addServer(Server server) {
		// A server whose UUID is already present is ignored without error; otherwise it is added
		// in memory and also persisted.
		if (getFilesystem(server.getUuid()) == null) {
			mFilesystems.add(server);
			ServersDatabaseHandler serversDb = new ServersDatabaseHandler();
			serversDb.addServer(server);
			sortList();
		}
	}
	
	/**
	 * Replaces the in-memory server that has the same UUID and persists the change; if no server
	 * matches, nothing is stored. Returning straight after the remove and add means the iterator
	 * is never advanced over the modified list.
	 */
	public void updateServer(Server server) {
		Filesystem fs;
		for (Iterator<Filesystem> iter = mFilesystems.iterator();iter.hasNext();) {
			fs = iter.next();
			if (fs instanceof Server && ((Server) fs).getUuid().equals(server.getUuid())) {
				mFilesystems.remove(fs);
				mFilesystems.add(server);
				
				ServersDatabaseHandler serversDb = new ServersDatabaseHandler();
				serversDb.updateServer(server);
				sortList();
				return;
			}
		}
	}
	
	/**
	 * Sort the filesystems list alphabetically, except that the local filesystem
	 * always comes first, and then cloud services, and then servers
	 */
	private void sortList() {
		// For example, [Server "b", Dropbox, Local] sorts to [Local, Dropbox, Server "b"]. Entries
		// in the same group are compared by display name, ignoring case.
		Collections.sort(mFilesystems, new Comparator<Filesystem>() {

			@Override
			public int compare(Filesystem object1, Filesystem object2) {
				if (object1 instanceof LocalFilesystem) {
					return -1;
				} else if (object2 instanceof LocalFilesystem) {
					return 1;
				} else if (object1 instanceof CloudService) {
					if (object2 instanceof CloudService) {
						return object1.getDisplayName().compareToIgnoreCase(object2.getDisplayName());
					} else {
						return -1;
					}
				} else if (object2 instanceof CloudService) {
					return 1;
				} else {
					return object1.getDisplayName().compareToIgnoreCase(object2.getDisplayName());
				}
			}
		});
	}
}
