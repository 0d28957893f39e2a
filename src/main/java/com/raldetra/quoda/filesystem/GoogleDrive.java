/*
 * Implements a cloud file service on the Google Drive v2 API, with one Drive client and one OAuth
 * credential held in static fields that every instance and the auth handler share. The constructor
 * restores the stored account name from the "gdrive" preferences and builds the client, and
 * accountLinked reports whether that client exists. The inner auth handler rebuilds the client
 * after the user picks and authorises an account. Ordinary Drive files are opened and saved
 * through a copy in the app data directory, using the local filesystem. Apps Script projects are
 * exported as JSON, edited as a whole file list and uploaded again with one PUT, and
 * GoogleDriveFile and AppsScriptFile carry the Drive IDs that these calls need.
 */
package com.raldetra.quoda.filesystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raldetra.quoda.DataController;
import com.raldetra.quoda.Directories;
import com.raldetra.quoda.QuodaApplication;
import com.raldetra.quoda.R;
import com.raldetra.quoda.Utils;
import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.LinesCollection;
import com.raldetra.quoda.language.LanguagesManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Every remote call dereferences the static mService, which stays null until a stored or newly
 * chosen account name has been applied.
 */
public class GoogleDrive extends CloudService {

    /**
     * Identifier passed to the base class and to every file object this service creates, which
     * ties those objects to this service.
     */
    public static final String GOOGLE_DRIVE_UUID = "google_drive";
    /**
     * MIME type that Drive gives folders; GoogleDriveFile.isDir tests against it, and a new
     * directory object starts with it.
     */
    public static final String MIME_FOLDER = "application/vnd.google-apps.folder";
    /**
     * MIME type of an Apps Script project; items with it are listed, created into and saved as
     * containers of script files instead of being downloaded.
     */
    public static final String MIME_GOOGLE_APPS_SCRIPT = "application/vnd.google-apps.script";

    /**
     * Static, so every GoogleDrive instance and the auth handler use one client; it is replaced
     * whenever an account is applied or authorised, and set to null when the account is removed.
     */
    private static Drive mService;
    /**
     * Recreated by each constructor call with the drive and drive.scripts scopes; the auth handler
     * reads it through the outer class to build the account chooser intent.
     */
    private static GoogleAccountCredential mCredential; // Google OAuth 2.0

    /**
     * Each construction replaces the shared credential and then reapplies the stored account, so
     * creating a new instance resets both static fields.
     */
    public GoogleDrive() {
        super(GOOGLE_DRIVE_UUID);
        mCredential = GoogleAccountCredential.usingOAuth2(QuodaApplication.getContext(), Arrays.asList(
                "https://www.googleapis.com/auth/drive",
                "https://www.googleapis.com/auth/drive.scripts"
        ));
        // Must come after the credential is created, because applySelectedAccountName sets the
        // account name on mCredential and builds the client around it.
        retrieveData();
    }

    /**
     * Stored under the key account_name in the "gdrive" preferences, which retrieveData reads on
     * the next construction. commit writes synchronously, and this method is called both from the
     * background runnable and from the consent result of the auth flow.
     */
    private void saveAccountName(String accountName) {
        SharedPreferences prefs = QuodaApplication.getContext().getSharedPreferences("gdrive", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("account_name", accountName);
        editor.commit();
    }

    private void retrieveData() {
        SharedPreferences prefs = QuodaApplication.getContext().getSharedPreferences("gdrive", Context.MODE_PRIVATE);
        // A missing key yields the empty string, which applySelectedAccountName treats as no
        // account, so the service starts unlinked.
        String accountName = prefs.getString("account_name", "");
        applySelectedAccountName(accountName);
    }

    @Override
    public String getDisplayName() {
        return "Google Drive";
    }

    /**
     * A null or empty name leaves the service unlinked with a null client; any other name is set
     * on the credential and a new client is built around it.
     */
    private void applySelectedAccountName(String accountName) {
        if (accountName != null && accountName.length() > 0) {
            mCredential.setSelectedAccountName(accountName);
            mService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), mCredential).build();
        } else {
            mService = null;
        }
    }

    @Override
    public void deleteAccount() {
        // Remove stored data
        SharedPreferences prefs = QuodaApplication.getContext().getSharedPreferences("gdrive", Context.MODE_PRIVATE);
        // Clearing the whole preferences file also drops the last-visited path, ID and MIME
        // entries stored for each activity, not only the account name.
        prefs.edit().clear().commit();
        // Nulling the client makes accountLinked return false at once; the credential keeps its
        // selected account until another one is applied.
        mService = null;
        DataController.getInstance().sendEvent(DataController.EVENT_GOOGLE_DRIVE_ACCOUNT_REMOVED);
    }

    @Override
    public boolean accountLinked() {
        return mService != null;
    }

    /**
     * Returns null for objects that report no parent. A GoogleDriveFile goes through the Drive
     * folder lookup, and an AppsScriptFile gets its project as the parent; any other type is
     * refused.
     */
    @Override
    public FileObject getParentFolder(FileObject object)
            throws FilesystemException, AuthNeededException {
        FileObject parent = null;
        if (!object.hasParent()) {
            return null;
        }
        if (object instanceof GoogleDriveFile || object instanceof AppsScriptFile) {

            if (object instanceof GoogleDriveFile) {
                GoogleDriveFile gdFile = (GoogleDriveFile) object;
                parent = getNormalParentFolder(gdFile);
            } else {
                AppsScriptFile asFile = (AppsScriptFile) object;
                parent = getAppsScriptProjectFolder(asFile);
            }
        } else {
            throw new FilesystemException(
                    "Unable to get parent folder as the FileObject instance passed was not an instance of GoogleDriveFile",
                    "Unable to list folder, as " + object.getFilepath() + " does not exist"
            );
        }
        return parent;
    }

    /**
     * Builds the parent from the child's display path plus up to two metadata requests. The first
     * fetches the child's first parent and is skipped when the parent ID is already cached. The
     * second fetches that parent's own first parent, so the returned object already knows its
     * parent ID and a later call on it can skip the first request.
     */
    private FileObject getNormalParentFolder(GoogleDriveFile object)
            throws FilesystemException, AuthNeededException {
        // Get the ID of the parent folder
        String id = object.getId();
        String path = object.getFilepath();
        // The path string supplies only the parent's display path and name: for a child at
        // "/Docs/a.txt" the parent gets the path "/Docs" and the name "Docs".
        File parentFile = new File(path).getParentFile();
        String parentPath = parentFile.getAbsolutePath();

        boolean hasParent = true;
        String parentID = null;
        // The literal ID "root" is Drive's alias for the top folder, which has no parent, so no
        // request is made.
        if (object.getId().equalsIgnoreCase("root")) {
            // Already at root of Google Drive
            hasParent = false;
        } else {
            if (object.getParentId() != null && object.getParentId().length() > 0) {
                // The parent ID is already known, so no request is needed
                parentID = object.getParentId();
            } else {
                com.google.api.services.drive.model.File file = null;
                try {
                    file = mService.files().get(id).setPrettyPrint(false).execute();
                } catch (UserRecoverableAuthIOException e) {
                    throw new AuthNeededException(GoogleDrive.this);
                } catch (Exception e) {
                    throw new FilesystemException(
                            "Failed to get parent folder because of Exception when executing get with message: "
                                    + e.getMessage(),
                            "Unable to get parent folder"
                    );
                }
                // Only the first listed parent is followed when an item has more than one.
                List<ParentReference> parents = file.getParents();

                if (parents.size() > 0) {
                    parentID = parents.get(0).getId();
                } else {
                    hasParent = false;
                }
            }
        }

        String nextParentID = null;
        // The grandparent lookup is skipped when there is no parent or the parent is root, which
        // leaves nextParentID null.
        if (hasParent && parentID != null && !parentID.equalsIgnoreCase("root")) {
            try {
                com.google.api.services.drive.model.File parent = mService.files().get(parentID)
                        .setPrettyPrint(false).execute();
                List<ParentReference> parents = parent.getParents();
                if (parents.size() > 0) {
                    nextParentID = parents.get(0).getId();
                }
            } catch (UserRecoverableAuthIOException e) {
                throw new AuthNeededException(GoogleDrive.this);
            } catch (Exception e) {
                throw new FilesystemException(
                        "Failed to get parent folder because of Exception when executing get with message: "
                                + e.getMessage(),
                        "Unable to get parent folder"
                );
            }
        }
        // When the child is root or has no parents, parentID stays null and the returned folder
        // carries a null ID. The object is always built as a directory, so it gets the folder MIME
        // type.
        GoogleDriveFile parent = new GoogleDriveFile(true, parentID, nextParentID);
        parent.setFilepath(parentPath);
        parent.setName(parentFile.getName());
        return parent;
    }

    /**
     * A script file's parent ID is its project's Drive ID, so one metadata request on that ID
     * finds the project's own first parent.
     */
    private FileObject getAppsScriptProjectFolder(AppsScriptFile object)
            throws FilesystemException, AuthNeededException {
        String parentId = object.getParentId();

        GoogleDriveFile parent;

        com.google.api.services.drive.model.File file;
        try {
            file = mService.files().get(parentId).setPrettyPrint(false).execute();
        } catch (UserRecoverableAuthIOException e) {
            throw new AuthNeededException(GoogleDrive.this);
        } catch (Exception e) {
            throw new FilesystemException(
                    "Failed to get parent folder because of Exception when executing get with message: "
                            + e.getMessage(),
                    "Unable to get parent folder"
            );
        }
        List<ParentReference> parents = file.getParents();

        // Defaults to "root" when Drive lists no parent, so the project object always has a parent
        // ID.
        String parentsParentId = "root";
        if (parents.size() > 0) {
            parentsParentId = parents.get(0).getId();
        }

        // Built as a non-directory so isDir stays false, then marked as a container with the
        // script MIME type so that listFolder routes it to the project export.
        parent = new GoogleDriveFile(false, parentId, parentsParentId);
        // The project's display path is the script file's path minus its last element.
        parent.setFilepath(new File(object.getFilepath()).getParent());
        parent.setIsContainerFile(true);
        parent.setMimeType(MIME_GOOGLE_APPS_SCRIPT);

        return parent;
    }

    /**
     * Chooses the listing by MIME type. A script project is listed from its JSON export, and any
     * other GoogleDriveFile is listed by a Drive folder query; a null MIME type counts as a
     * folder.
     */
    @Override
    public ArrayList<FileObject> listFolder(FileObject object)
            throws FilesystemException, AuthNeededException {
        ArrayList<FileObject> items;
        if (object instanceof GoogleDriveFile) {
            GoogleDriveFile gdObject = (GoogleDriveFile) object;

            // Work out if we should list a folder or an apps script project, based on the MIME type
            if ((gdObject.getMimeType() != null) && gdObject.getMimeType().equals(MIME_GOOGLE_APPS_SCRIPT)) {
                items = listAppsScriptsProject(gdObject);
            } else {
                items = listNormalFolder(gdObject);
            }
        } else {
            throw new FilesystemException(
                    "Unable to list folder as the FileObject instance passed was not an instance of GoogleDriveFile",
                    "Unable to list folder, as " + object.getFilepath() + " does not exist"
            );
        }

        return items;
    }

    private ArrayList<FileObject> listNormalFolder(GoogleDriveFile folder)
            throws AuthNeededException, FilesystemException {
        ArrayList<com.google.api.services.drive.model.File> result =
                new ArrayList<>();
        Drive.Files.List request;
        try {
            String id = folder.getId();
            // Building the request sends nothing yet; the catch blocks here only cover client
            // setup, and the query itself runs in the loop below. It selects the non-trashed
            // children of the given ID.
            request = mService.files().list().setPrettyPrint(false).setQ("'"+ id + "' in parents and trashed = false");
        } catch (UserRecoverableAuthIOException e) {
            throw new AuthNeededException(GoogleDrive.this);
        } catch (Exception e) {
            throw new FilesystemException(
                    "Failed to list folder because of Exception when executing list with message: "
                            + e.getMessage(),
                    "Unable to list folder"
            );
        }
        // Pages through the results. Each execute appends one page and stores the next page token,
        // and the loop ends once Drive returns no token or an empty one.
        do {
            try {
                FileList files = request.execute();
                result.addAll(files.getItems());
                request.setPageToken(files.getNextPageToken());
            } catch (UserRecoverableAuthIOException e) {
                throw new AuthNeededException(GoogleDrive.this);
            } catch (IOException e) {
                request.setPageToken(null);
                throw new FilesystemException(
                        "Failed to list folder because of IOException when looping through page tokens with message: "
                                + e.getMessage(),
                        "Unable to list folder"
                );
            }
        } while (request.getPageToken() != null &&
                request.getPageToken().length() > 0);

        ArrayList<FileObject> items = new ArrayList<>();
        for (com.google.api.services.drive.model.File f : result) {
            // Only the folder MIME type marks an item as a directory; script projects stay
            // non-directory but are flagged as containers below.
            boolean isDir = MIME_FOLDER.equals(f.getMimeType());
            // Each child records the listed folder's ID as its parent, which lets
            // getNormalParentFolder skip its first request for it.
            GoogleDriveFile file = new GoogleDriveFile(isDir, f.getId(), folder.getId());
            // The path is for display only. Drive addresses items by ID, so two children with the
            // same title get the same path but different IDs.
            file.setFilepath(folder.getFilepath() + "/" + f.getTitle());
            file.setName(f.getTitle());
            // A size that Drive does not report is recorded as 0.
            file.setSize(f.getFileSize() != null ? f.getFileSize() : 0);
            file.setMimeType(f.getMimeType());
            if (MIME_GOOGLE_APPS_SCRIPT.equals(f.getMimeType())) {
                file.setIsContainerFile(true);
            }

            items.add(file);
        }
        return items;
    }

    /**
     * Makes one export request per listing. Each entry of the "files" array becomes an
     * AppsScriptFile whose ID is the entry's ID and whose parent ID is the project's Drive ID.
     */
    private ArrayList<FileObject> listAppsScriptsProject(GoogleDriveFile folder)
            throws FilesystemException, AuthNeededException {
        String id = folder.getId();
        JsonObject exportedFile = exportAppsScriptProject(id);
        JsonArray appsScriptFilesArray = (JsonArray) exportedFile.get("files");
        ArrayList<FileObject> files = new ArrayList<>();
        for (JsonElement element : appsScriptFilesArray) {
            JsonObject object = element.getAsJsonObject();

            String fileId = object.get("id").getAsString();
            // The export stores names without extensions, so one is added from the type: server_js
            // gets ".gs" and html gets ".html", and any other type keeps the bare name. For a
            // server_js entry named "Code", the path ends in "/Code.gs".
            String name = object.get("name").getAsString(); // Name without extension
            String type = object.get("type").getAsString();
            String source = object.get("source").getAsString();

            // Attach the required extension based on the type
            if (type.equalsIgnoreCase("server_js")) {
                name += ".gs";
            } else if (type.equalsIgnoreCase("html")) {
                name += ".html";
            }

            // The source is read here only to size the entry; the contents are exported again when
            // the file is opened.
            AppsScriptFile appsScriptFile = new AppsScriptFile(fileId, id, type);
            appsScriptFile.setSize(getAppsScriptSourceSizeInBytes(source));

            appsScriptFile.setFilepath(folder.getFilepath() + "/" + name);
            files.add(appsScriptFile);
        }
        return files;
    }

    /**
     * Counts UTF-8 bytes, not characters, so "é" counts as 2. UTF-8 is a charset every Java
     * platform must support, so the fallback of 0 is not expected to be reached.
     */
    @SuppressWarnings("deprecation")
    private int getAppsScriptSourceSizeInBytes(String source) {
        int size = 0;
        try {
            size = source.getBytes("utf-8").length;
        } catch (UnsupportedEncodingException ignored) {
        }
        return size;
    }

    /**
     * Makes two requests: one for the file's metadata, then one to download the script JSON export
     * through the authorised request factory. Throws if the metadata request fails. Returns null if
     * the file has no export links at all. Throws if links exist but none is for Apps Script JSON.
     */
    private JsonObject exportAppsScriptProject(String id) throws FilesystemException {
        JsonObject json = null;
        com.google.api.services.drive.model.File file;
        try {
            // Only IOException is caught here, and the recoverable auth exception is a subclass of
            // it, so an auth failure on this request leaves as a FilesystemException.
            file = mService.files().get(id).execute();
        } catch (IOException e) {
            throw new FilesystemException(
                    "Unable to get Apps Script project metadata due to IOException with message: "
                            + e.getMessage(),
                    "Unable to open Apps Script Project"
            );
        }

        Map<String, String> exportLinks = file.getExportLinks();
        if (exportLinks != null && exportLinks.size() > 0) {
            // Get export link
            String exportLink = exportLinks.get("application/vnd.google-apps.script+json");

            if (exportLink == null) {
                throw new FilesystemException(
                        "Unable to open Google Apps Script project as no suitable JSON export link was found",
                        "Unable to open Apps Script Project: No export URL"
                );
            }

            try {
                // The request factory comes from the Drive client and carries its OAuth
                // credential, so the export download is authorised in the same way as the API
                // calls.
                HttpResponse response = mService.getRequestFactory().buildGetRequest(
                        new GenericUrl(exportLink)).execute();
                String responseJson = Utils.inputStreamToString(response.getContent());
                // The body is parsed as one JSON object, and callers read its "files" array.
                json = (JsonObject) new JsonParser().parse(responseJson);
            } catch (IOException e) {
                throw new FilesystemException(
                        "Unable to export AppsScriptProject due to IOException with message: "
                                + e.getMessage(),
                        "Unable to export Apps Script Project"
                );
            }
        }
        return json;
    }

    /**
     * Accepts only the two Drive file types and passes each to its own opener: plain items are
     * downloaded, and script entries are taken from their project's export.
     */
    @Override
    public void openFile(Document document, FileObject location, String encoding) throws FilesystemException, AuthNeededException {
        if (!(location instanceof GoogleDriveFile) && !(location instanceof AppsScriptFile)) {
            throw new FilesystemException(
                    "Cannot open Google Drive file as the location passed was not an instance of a Google Drive File Object",
                    "Unable to open file from Google Drive"
            );
        }

        if (location instanceof GoogleDriveFile) {
            openNormalFile(document, (GoogleDriveFile) location, encoding);
        } else {
            openAppsScriptFile(document, (AppsScriptFile) location);
        }
    }

    /**
     * Downloads the item's bytes into a data-directory file named after the item and opens that
     * copy through the local filesystem. It then points the document back at the Drive location,
     * so later saves go to Drive.
     */
    private void openNormalFile(Document document, GoogleDriveFile location, String encoding)
            throws FilesystemException {
        // Download to local then use local to open file and reuse code
        com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
        HttpResponse resp;
        try {
            file = mService.files().get(location.getId()).execute();
            // Items that offer no direct download URL are refused before any content request is
            // made.
            if (file.getDownloadUrl() == null) {
                throw new FilesystemException(
                        "Unable to open Google Drive file as it has no download URL",
                        "Unable to open file from Google Drive"
                );
            }
            resp = mService.getRequestFactory()
                    .buildGetRequest(new GenericUrl(file.getDownloadUrl())).execute();
        } catch (IOException e) {
            throw new FilesystemException(
                    "Unable to open Google Drive file as getting HttpResponse threw an IO Exception with message: "
                            + e.getMessage(),
                    "Unable to open file from Google Drive"
            );
        }

        InputStream input;
        try {
            input = resp.getContent();
        } catch (IOException e) {
            throw new FilesystemException(
                    "Unable to open Google Drive file as opening an input stream from the HttpResponse's contents threw an IOException with message: "
                            + e.getMessage(),
                    "Unable to open file from Google Drive"
            );
        }

        // Save file to data directory
        File local = getLocalCopyFile(location.getName());

        // Any earlier copy with the same name is removed first, because the copy is named only
        // after the item's name; two Drive files with the same title therefore share and overwrite
        // one local copy.
        if (local.exists()) {
            local.delete();
        }

        try {
            local.createNewFile();
        } catch (IOException e) {
            throw new FilesystemException(
                    "Unable to create new local file when downloading Google Drive file due to IOException with message: "
                            + e.getMessage(),
                    "Unable to open file from Google Drive"
            );
        }

        OutputStream output;
        try {
            output = new FileOutputStream(local);
        } catch (FileNotFoundException e) {
            throw new FilesystemException(
                    "Unable to open file from Google Drive due to FileNotFoundException when opening OutputStream to temporary local file copy with message: "
                            + e.getMessage(),
                    "Unable to open Google Drive file"
            );
        }

        // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
        byte[] buffer = new byte[1024];
        int read;
        try {
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new FilesystemException(
                    "Unable to open Google Drive file due to IOException when reading inputstream to file via outputstream with message: "
                            + e.getMessage(),
                    "Unable to open Google Drive file"
            );
        }

        // Failures while flushing or closing are only logged, so the local open still goes ahead
        // on the written copy.
        try {
            output.flush();
            output.close();
            input.close();
        } catch (IOException ignored) {
            Log.w("GoogleDrive", "IOException when flushing or closing an InputStream or OutputStream when opening file");
        }

        // Attach to buffer
        LocalFilesystem localSystem = (LocalFilesystem) FilesystemsManager.getInstance().getFilesystem("local");
        // The local open needs a plain FileObject under the "local" identifier that points at the
        // downloaded copy.
        FileObject objLocal = new FileObject(false, "local");
        objLocal.setFilepath(local.getAbsolutePath());
        objLocal.setName(local.getName());

        try {
            // Whatever file object the local open sets is replaced right after with the Drive
            // location, and the document is marked saved because it matches the Drive content.
            localSystem.openFile(document, objLocal, encoding);
        } catch (FilesystemException e) {
            throw new FilesystemException(
                    e.getMessage(),
                    "Unable to open Google Drive file"
            );
        }
        document.setFileObject(location);
        document.setIsSaved(true);
    }

    /**
     * Exports the whole project again and takes the source of the entry whose ID matches. The
     * line-start list is built here because the text is set with a flag that stops it from
     * shifting lines.
     */
    private void openAppsScriptFile(Document document, AppsScriptFile location)
            throws FilesystemException {
        LinesCollection lines = new LinesCollection();
        JsonObject json = exportAppsScriptProject(location.getParentId());

        String source = null;
        String id = location.getId();
        JsonArray jsonFiles = (JsonArray) json.get("files");
        for (JsonElement element : jsonFiles) {
            JsonObject file = element.getAsJsonObject();
            String fileId = file.get("id").getAsString();
            if (fileId.equals(id)) {
                source = file.get("source").getAsString();
                break;
            }
        }
        // An ID that no entry matches, such as a file removed from the project since it was
        // listed, ends the open here.
        if (source == null) {
            throw new FilesystemException(
                    "Unable to open Google Apps Script file as the source is null",
                    "Unable to retrieve source for Google Apps Script file"
            );
        }

        // Each newline adds the pair (running count, offset just after it), starting the count at
        // 1. For the source "a\nbc\nd" it adds (1, 2) and then (2, 5).
        int line = 1;
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (c == '\n') {
                lines.add(line, i + 1);
                line++;
            }
        }

        document.setText(source, Document.FLAG_SET_TEXT_DONT_SHIFT_LINES);
        document.setLineDelimStyle(1);
        document.setFileObject(location);
        document.setLineStartsList(lines);
        // The exported source is handled as UTF-8 text, the same encoding used to size it and to
        // upload it.
        document.setEncoding("utf-8");
        document.setFileName(location.getName());
        document.setFileName(location.getName());

        // The type sets the language: html maps to the html language and server_js to javascript,
        // and any other type leaves the language unchanged.
        String type = location.getType();
        if (type.equals("html")) {
            document.setLanguage(LanguagesManager.getInstance().getLanguage("html"));
        } else if (type.equals("server_js")) {
            document.setLanguage(LanguagesManager.getInstance().getLanguage("javascript"));
        }
        document.setIsSaved(true);
    }

    /**
     * Accepts only the two Drive file types and sends each to its own save path.
     */
    @Override
    public void saveFile(Document document, FileObject destination)
            throws FilesystemException, AuthNeededException {
        if (!(destination instanceof GoogleDriveFile) && !(destination instanceof AppsScriptFile)) {
            throw new FilesystemException(
                    "Unable to save file as the provided destination is not a GoogleDriveFile instance",
                    "Unable to save " + destination.getName()
            );
        }
        if (destination instanceof GoogleDriveFile) {
            saveNormalFile(document, (GoogleDriveFile) destination);
        } else if (destination instanceof AppsScriptFile) {
            saveAppsScriptFile(document, (AppsScriptFile) destination);
        }
    }

    /**
     * Writes the document to a data-directory copy through the local filesystem. It then updates
     * the existing Drive item, or, when the destination has no ID or its item is in the trash,
     * inserts a new item into the parent folder.
     */
    private void saveNormalFile(Document document, GoogleDriveFile destination)
            throws FilesystemException, AuthNeededException {
        // Save to local, then upload the local file to google drive
        File localFile = getLocalCopyFile(document.getFileName());
        String localFilepath = localFile.getPath();
        // The copy is named after the document's file name, so an older copy with that name is
        // deleted before the local save writes a new one.
        if (localFile.exists()) {
            localFile.delete();
        }

        FileObject localFileObject = new FileObject(false, "local");
        localFileObject.setFilepath(localFilepath);
        localFileObject.setName(localFile.getName());

        LocalFilesystem local = (LocalFilesystem) FilesystemsManager.getInstance().getFilesystem("local");

        // Save to local temp file
        local.saveFile(document, localFileObject);

        // Saving locally changed the document's file object and saved flag, so point it back at
        // the destination, unsaved until the upload is done
        document.setFileObject(destination);
        document.setIsSaved(false);

        // Already exists, so just resave
        com.google.api.services.drive.model.File file = null;
        // An ID means the item was saved or listed before, so its metadata is fetched to find out
        // whether it is trashed.
        if (destination.getId() != null && destination.getId().length() > 0) {
            try {
                file = mService.files().get(destination.getId()).execute();
            } catch (UserRecoverableAuthIOException e) {
                throw new AuthNeededException(GoogleDrive.this);
            } catch (IOException e) {
                throw new FilesystemException(
                        "Unable to save Google Drive file due to IOException when getting file with message: "
                                + e.getMessage(),
                        "Unable to save " + destination.getName() + " to Google Drive"
                );
            }
        }
        // A trashed item is not restored: a new item is inserted and the destination's ID switches
        // to the new one.
        if (file == null || file.getLabels().getTrashed()) {
            // Trashed or file does not exist
            // Check the parent exists, then upload the file into it
            try {
                // Fetching the parent by its ID confirms that it exists and is not trashed before
                // anything is uploaded.
                file = mService.files().get(destination.getParentId()).execute();
            } catch (UserRecoverableAuthIOException e) {
                throw new AuthNeededException(GoogleDrive.this);
            } catch (IOException e) {
                throw new FilesystemException(
                        "Unable to save Google Drive file due to IOException when getting file with message: "
                                + e.getMessage(),
                        "Unable to save " + destination.getName() + " to Google Drive as the folder at "
                                + destination.getFilepath()+ " does not exist"
                );
            }
            if (file == null || file.getLabels() == null || file.getLabels().getTrashed()) {
                // Parent not found or trashed
                throw new FilesystemException(
                        "Unable to upload to Google Drive as the parent folder does not exist",
                        "Unable to upload to Google Drive as destination folder does not exist"
                );
            }

            file = new com.google.api.services.drive.model.File();
            file.setTitle(document.getFileName());
            ArrayList<ParentReference> parents = new ArrayList<>();
            ParentReference reference = new ParentReference();
            // Only the destination's parent ID places the new item; the destination's display path
            // plays no part.
            reference = reference.setId(destination.getParentId());
            parents.add(reference);
            file.setParents(parents);

            // The MIME type is guessed from the file name's extension; the guess is null for
            // unknown extensions and is passed on as null.
            String mimeType = URLConnection.guessContentTypeFromName(document.getFileName());
            file.setMimeType(mimeType);

            FileContent content = new FileContent(mimeType, new File(localFilepath));
            file.setTitle(document.getFileName());
            try {
                // An insert with media uploads the local copy's bytes together with the metadata
                // in one request.
                file = mService.files().insert(file, content).execute();
            } catch (UserRecoverableAuthIOException e) {
                throw new AuthNeededException(GoogleDrive.this);
            } catch (IOException e) {
                throw new FilesystemException(
                        "Unable to save Google Drive file due to IOException when getting inserting with message: "
                                + e.getMessage(),
                        "Unable to save " + destination.getName() + " to Google Drive"
                );
            }

            // Update metadata
            destination.setId(file.getId());
            // Setting the file object again after the ID changes leaves the document holding the
            // new Drive ID.
            document.setFileObject(destination);
        } else {
            // The fetched metadata is reused with only the title replaced, so renaming the
            // document renames the Drive item on update.
            String mimeType = URLConnection.guessContentTypeFromName(document.getFileName());
            FileContent content = new FileContent(mimeType, new File(localFilepath));
            file.setTitle(document.getFileName());
            try {
                file = mService.files().update(destination.getId(), file, content).execute();
            } catch (UserRecoverableAuthIOException e) {
                throw new AuthNeededException(GoogleDrive.this);
            } catch (IOException e) {
                throw new FilesystemException(
                        "Unable to save Google Drive file due to IOException when updating file with message: "
                                + e.getMessage(),
                        "Unable to save " + destination.getName() + " to Google Drive"
                );
            }
        }
        // Reached only after a successful insert or update; any failure above throws first and
        // leaves the document unsaved.
        document.setIsSaved(true);
    }

    /**
     * Saves by exporting the whole project again, rebuilding its file list with this file's new
     * name, type and source, and uploading the result, because the project is written as one JSON
     * document.
     */
    private void saveAppsScriptFile(Document document, AppsScriptFile destination)
            throws FilesystemException, AuthNeededException {
        JsonObject exportedJson = exportAppsScriptProject(destination.getParentId());

        // Update the document's language based on the file type and update the filename to have
        // the right extension. This must happen before the JSON is created, as the JSON is
        // generated from the destination's name and type
        document.setFileObject(destination);
        // The type comes from the document's file name and falls back to its language; a name and
        // language that give neither type stop the save before any upload.
        String type = getScriptType(document);
        String nameWithoutExtension = Utils.removeExtension(destination.getName());
        if (type.equals("html")) {
            document.setFileName(nameWithoutExtension + ".html");
            document.setLanguage(LanguagesManager.getInstance().getLanguage("html"));
        } else if (type.equals("server_js")) {
            document.setFileName(nameWithoutExtension + ".gs");
            document.setLanguage(LanguagesManager.getInstance().getLanguage("javascript"));
        }
        // Stored on the destination because addFileToJson reads the type from the file object, not
        // from the document.
        destination.setType(type);

        // Add this destination to the JSON object and upload it (to update it, and thus "save it")
        String json = addFileToJson(destination, exportedJson, document.getText());
        // The response body is not used; a rejected upload throws instead.
        sendJsonToServer(destination.getParentId(), json);

        // A new file has no ID until Drive assigns one, so the project is exported once more and
        // the ID is taken from the first entry whose bare name matches.
        if (destination.getId() == null || destination.getId().length() == 0) {
            // New file - so get its ID from the server to set in the FileObject
            JsonArray files = exportAppsScriptProject(destination.getParentId())
                    .getAsJsonArray("files"); // Get updated json array
            for (JsonElement element : files) {
                JsonObject exported = element.getAsJsonObject();
                String name = exported.get("name").getAsString();
                if (name.equals(nameWithoutExtension)) {
                    destination.setId(exported.get("id").getAsString());
                    break;
                }
            }
        }
        document.setBaseURL(null);
        document.setEncoding("utf-8");
        document.setIsSaved(true);
    }

    /**
     * Resolves the type from the document's own file name, falling back to its language.
     */
    private String getScriptType(Document document) throws FilesystemException {
        return getScriptType(document, document.getFileName());
    }

    /**
     * Keeps only the last element of the name, so the copy always lands directly in the data
     * directory: "a/../b.txt" gives "b.txt". Null, empty, "." and ".." names are refused, because
     * they would name the directory itself or its parent.
     */
    private File getLocalCopyFile(String name) throws FilesystemException {
        String fileName = name == null ? "" : new File(name).getName();
        if (fileName.length() == 0 || fileName.equals(".") || fileName.equals("..")) {
            throw new FilesystemException(
                    "Unable to create local copy of Google Drive file as its name is not a valid file name: " + name,
                    "Unable to use file name " + name
            );
        }
        return new File(Directories.DIRECTORY_DATA + "/" + fileName);
    }

    /**
     * The extension wins over the language: a file named "page.html" is html even when the
     * document's language is javascript. The language is used only when the name gives no type,
     * and a name and language that give neither make the save fail.
     */
    private String getScriptType(Document document, String name) throws FilesystemException {
        String type = getScriptTypeForName(name);
        if (type == null) {
            type = getScriptTypeForDocument(document);
        }
        if (type == null) {
            throw new FilesystemException(
                    "Unable to get type for a Google Apps Script file",
                    "Only Javascript and HTML files are allowed in Apps Script Projects"
            );
        }
        return type;
    }

    /**
     * Matches language names without regard to case; any language other than javascript or html
     * yields null.
     */
    private String getScriptTypeForDocument(Document document) {
        String type = null;
        String langName = document.getLanguage().getName();
        if (langName.equalsIgnoreCase("javascript")) {
            type = "server_js";
        } else if (langName.equalsIgnoreCase("html")) {
            type = "html";
        }
        return type;
    }

    /**
     * ".htm" and ".html" give html, and ".gs" and ".js" give server_js. The match is
     * case-sensitive, so "A.HTML" yields null.
     */
    private String getScriptTypeForName(String name) {
        String type = null;
        if (name.endsWith(".htm") || name.endsWith(".html")) {
            type = "html";
        } else if (name.endsWith(".gs") || name.endsWith(".js")) {
            type = "server_js";
        }
        return type;
    }

    /**
     * Builds a new export object that holds only the "files" array, keeping the id, name, type and
     * source of each entry in their original order. The entry whose ID matches the given file
     * takes the new values; if no entry matches, a new entry with no id is appended at the end.
     */
    private String addFileToJson(AppsScriptFile file, JsonObject rootJsonObject, String source) {
        String id = file.getId();
        String name = Utils.removeExtension(file.getName());
        String type = file.getType();

        JsonObject newJson = new JsonObject();
        JsonArray newJsonFilesArray = new JsonArray();
        JsonArray oldJsonFilesArray = (JsonArray) rootJsonObject.get("files");
        newJson.add("files", newJsonFilesArray);

        boolean fileAdded = false;
        for (JsonElement element : oldJsonFilesArray) {
            JsonObject exported = element.getAsJsonObject();
            JsonObject newFileObject = new JsonObject();

            String fileId = exported.get("id").getAsString();
            // A null or empty ID never matches, so a file that has not been saved yet always takes
            // the append branch below.
            if (id != null && id.length() > 0 && fileId.equals(id)) {
                // File exists in the exported JSON, so replace its name, type and source
                // with the given ones
                newFileObject.addProperty("id", id);
                newFileObject.addProperty("name", name);
                newFileObject.addProperty("type", type);
                newFileObject.addProperty("source", source);
                fileAdded = true;
            } else {
                // Copy every other file unchanged so no other data is lost
                newFileObject.addProperty("id", exported.get("id").getAsString());
                newFileObject.addProperty("name", exported.get("name").getAsString());
                newFileObject.addProperty("type", exported.get("type").getAsString());
                newFileObject.addProperty("source", exported.get("source").getAsString());
            }
            newJsonFilesArray.add(newFileObject);
        }

        if (!fileAdded) {
            // Insert file object
            JsonObject importObject = new JsonObject();
            importObject.addProperty("name", name);
            importObject.addProperty("type", type);
            importObject.addProperty("source", source);
            newJsonFilesArray.add(importObject);
        }

        // Pretty printing changes only the whitespace of the uploaded body.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(newJson);
    }

    /**
     * Overwrites the project's content with one PUT to the Drive v2 upload endpoint for the
     * project ID, sending the JSON with the Apps Script JSON content type, and returns the
     * response body as a string.
     */
    private String sendJsonToServer(String id, String json)
            throws FilesystemException, AuthNeededException {
        Log.d("Send to Google Drive", "Sending the following JSON:\n" + json);
        String url = "https://www.googleapis.com/upload/drive/v2/files/" + id;

        ByteArrayContent content;
        try {
            content = new ByteArrayContent(null, json.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            // Should never happen
            throw new FilesystemException(
                    "Unable to save Apps Script File to Google Drive as UnsupportedEncodingException getting bytes for JSON, with message: "
                            + e.getMessage(),
                    "Unable to save apps script file"
            );
        }
        try {
            // Execute query
            HttpRequest request = mService.getRequestFactory().buildPutRequest(new GenericUrl(url), content); // Point to URL, content type is not set
            request.getHeaders().setContentType("application/vnd.google-apps.script+json"); // Set content type
            HttpResponse response = request.execute();

            InputStream result = response.getContent();

            return Utils.inputStreamToString(result);
        } catch (IOException e) {
            // A 400 status is recognised from the start of the exception message and reported as a
            // script syntax error; other failures get a generic message.
            if (e.getMessage().startsWith("400 Bad Request")) {
                // Syntax Error in script
                throw new FilesystemException(
                        "Unable to save Apps Script File to Google Drive as IOException with 400 Bad Request occurred when uploading content, with message: "
                                + e.getMessage(),
                        "Syntax Error: Unable to save script"
                );
            } else {
                throw new FilesystemException(
                        "Unable to save Apps Script File to Google Drive as IOException occurred when uploading content, with message: "
                                + e.getMessage(),
                        "Unable to save apps script file"
                );
            }
        }
    }

    /**
     * Builds a destination under the parent according to the parent's MIME type and hands it to
     * the two-argument saveFile. The new destination has no ID, so the normal path inserts a new
     * item and the script path appends a new entry.
     */
    @Override
    public void saveFile(Document document, FileObject parent, String name)
            throws FilesystemException, AuthNeededException {
        FileObject destination;

        if (!(parent instanceof GoogleDriveFile)) {
            throw new FilesystemException(
                    "Unable to save file as the provided destination's parent folder is not a GoogleDriveFile instance",
                    "Unable to save " + name);
        }
        GoogleDriveFile gdParent = (GoogleDriveFile) parent;
        if (gdParent.getMimeType().equals(MIME_FOLDER)) {
            // Save as normal file
            destination = new GoogleDriveFile(false, null, gdParent.getId());
        } else if (gdParent.getMimeType().equals(MIME_GOOGLE_APPS_SCRIPT)) {
            // For a script project the type comes from the given name and falls back to the
            // document's language, so an unsupported name fails before anything is sent.
            String type = getScriptType(document, name);
            // Save as apps script
            destination = new AppsScriptFile(null, gdParent.getId(), type);
            destination.setSize(getAppsScriptSourceSizeInBytes(document.getText()));
        } else {
            throw new FilesystemException(
                    "Unable to save file to Google Drive as its parent is neither a folder nor apps script project",
                    "Unable to save file as parent is not a folder"
            );
        }

        // The display path joins the parent's path and the given name with "/".
        destination.setFilepath(parent.getFilepath() + "/" + name);
        destination.setName(name);
        destination.setSize(parent.getSize());

        saveFile(document, destination);
    }

    /**
     * Accepts only a GoogleDriveFile parent and creates the item according to the parent's MIME
     * type: in a folder it is made as a Drive item, in a script project as a new project entry,
     * and any other parent type is refused.
     */
    @Override
    public void createNewFile(ArrayList<FileObject> fileList, FileObject parent, String name, boolean isDir)
            throws FilesystemException, AuthNeededException {
        if (!(parent instanceof GoogleDriveFile)) {
            throw new FilesystemException(
                    "Cannot create new Google Drive file as the location passed was not an instance of a Google Drive File Object",
                    "Unable to create new file in Google Drive"
            );
        }

        GoogleDriveFile gdParent = (GoogleDriveFile) parent;

        if (gdParent.getMimeType().equals(MIME_FOLDER)) {
            // Normal folder
            createNewNormalFile(fileList, gdParent, name, isDir);
        } else if (gdParent.getMimeType().equals(MIME_GOOGLE_APPS_SCRIPT)) {
            // Apps Script Folder
            createNewAppsScriptFile(fileList, gdParent, name, isDir);
        } else {
            throw new FilesystemException(
                    "Unable to create new Google Drive file as the location passed did not have a Mimetype of Folder or Apps Script Project",
                    "Unable to create new file as parent is not a folder"
            );
        }
    }

    /**
     * The new object starts with an empty ID, which is replaced by the ID Drive returns. A
     * directory request gets the folder MIME type from the GoogleDriveFile constructor, while a
     * plain file is sent without one.
     */
    private void createNewNormalFile(ArrayList<FileObject> fileList, GoogleDriveFile parent, String name, boolean isDir)
            throws AuthNeededException, FilesystemException {
        // Creates a new file (or dir) on the server and adds it to fileList

        GoogleDriveFile object = new GoogleDriveFile(isDir, "", parent.getId());
        object.setFilepath(parent.getFilepath() + "/" + name);
        object.setName(name);
        object.setSize(0);

        com.google.api.services.drive.model.File file =
                new com.google.api.services.drive.model.File();
        ArrayList<ParentReference> parents = new ArrayList<>();
        ParentReference reference = new ParentReference();
        reference = reference.setId(object.getParentId());
        parents.add(reference);
        file.setTitle(object.getName());
        file.setParents(parents);
        // Only directories carry a MIME type at this point, so this check is what makes Drive
        // create a folder rather than an empty file.
        if (object.getMimeType() != null) {
            file.setMimeType(object.getMimeType());
        }
        try {
            // An insert without media creates an item with metadata only, so a new file starts
            // empty.
            com.google.api.services.drive.model.File result = mService.files().insert(file).execute();
            if (result == null) {
                throw new FilesystemException(
                        "Unable to create new Google Drive file or folder - service returned false",
                        "Unable to create file or folder"
                );
            } else {
                object.setId(result.getId());
            }
        } catch (UserRecoverableAuthIOException e) {
            throw new AuthNeededException(GoogleDrive.this);
        } catch (IOException e) {
            Log.e("GoogleDriveEngine",
                    "Failed to create new file or dir because of IOException with message: "
                            + e.getMessage());
            throw new FilesystemException(
                    "Failed to create new file or dir because of IOException with message: "
                            + e.getMessage(),
                    "Unable to create file or folder"
            );
        } catch (Exception e) {
            Log.e("GoogleDriveEngine",
                    "Failed to create new file or dir because of Unknown Exception with message: "
                            + e.getMessage());
            throw new FilesystemException(
                    "Failed to create new file or dir because of Unknown Exception with message: "
                            + e.getMessage(),
                    "Unable to create file or folder"
            );
        }
        // Only an item that was created is added to the caller's list; every failure throws before
        // this point.
        fileList.add(object);
    }

    /**
     * Script projects hold no folders, so only files are accepted. The new entry is added through
     * the same export, rebuild and upload cycle used for saving.
     */
    private void createNewAppsScriptFile(ArrayList<FileObject> fileList, GoogleDriveFile parent, String name, boolean isDir)
            throws AuthNeededException, FilesystemException {
        if (isDir) {
            throw new FilesystemException(
                    "New folders cannot be created in Google Apps Script projects",
                    "Folders cannot be created in apps script projects"
            );
        }

        // Get exported JSON
        JsonObject exportedJson = exportAppsScriptProject(parent.getId());

        // Determine the type based on the extension of the filename
        String type;
        // Only ".html" and ".gs" are accepted here, which is stricter than getScriptTypeForName;
        // that method also takes ".htm" and ".js".
        if (name.endsWith(".html")) {
            type = "html";
        } else if (name.endsWith(".gs")) {
            type = "server_js";
        } else {
            throw new FilesystemException(
                    "Unable to create new Google Apps Script project file as file extension was not supported",
                    "File must have .html or .gs extension"
            );
        }

        // The entry has no ID yet, so addFileToJson appends it as a new entry with empty source.
        AppsScriptFile file = new AppsScriptFile(null, parent.getId(), type);
        file.setName(name);
        file.setFilepath(parent.getFilepath() + "/" + name);
        file.setSize(0);

        // Add file object to JSON
        String json = addFileToJson(file, exportedJson, "");

        // Send the JSON to the server, which adds the new file
        sendJsonToServer(parent.getId(), json);

        // Clear fileList and refill it from the server
        fileList.clear();
        // Relisting exports the project again and gives the caller the server's entries, including
        // the new file with its assigned ID.
        fileList.addAll(listFolder(parent));
    }

    @Override
    public FileObject getDefaultLocation() {
        // Drive's root alias as a folder, with the display path "/" and an empty name.
        GoogleDriveFile gdObject = new GoogleDriveFile(true, "root", null);
        gdObject.setFilepath("/");
        gdObject.setName("");
        return gdObject;
    }

    /**
     * Each activity name has its own three keys in the "gdrive" preferences. For activityName
     * "Open" they are defaultpath_Open, defaultid_Open and defaultmime_Open, and with nothing
     * stored the result is root at "/" with the folder MIME type.
     */
    @Override
    public FileObject getLastVisitedLocation(String activityName) {
        FileObject object;
        SharedPreferences preferences = QuodaApplication.getContext().getSharedPreferences(
                "gdrive", Context.MODE_PRIVATE);
        String pathPrefName = "defaultpath_" + activityName;
        String path = preferences.getString(pathPrefName, "/");
        String idPrefName = "defaultid_" + activityName;
        String id = preferences.getString(idPrefName, "root");
        String mimePrefName = "defaultmime_" + activityName;
        String mime = preferences.getString(mimePrefName, MIME_FOLDER);
        // Always built as a directory and then given the stored MIME type, so a stored script
        // project comes back with the script type and with isDir false.
        object = new GoogleDriveFile(true, id, null);
        object.setFilepath(path);
        // For the path "/" the name is empty, as in getDefaultLocation.
        object.setName(new File(path).getName());
        ((GoogleDriveFile) object).setMimeType(mime);
        return object;
    }

    /**
     * Writes the three per-activity keys that getLastVisitedLocation reads back. Only
     * GoogleDriveFile locations are accepted, because only they carry an ID and a MIME type to
     * store.
     */
    @Override
    public void setLastVisitedLocation(FileObject location, String activityName) {
        if (!(location instanceof GoogleDriveFile)) {
            throw new IllegalArgumentException("FileObject must be an instance of GoogleDriveFile");
        }
        GoogleDriveFile gdLocation = (GoogleDriveFile) location;
        SharedPreferences preferences = QuodaApplication.getContext().getSharedPreferences(
                "gdrive", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        String pathPrefName = "defaultpath_" + activityName;
        editor.putString(pathPrefName, gdLocation.getFilepath());
        String idPrefName = "defaultid_" + activityName;
        editor.putString(idPrefName, gdLocation.getId());
        String mimePrefName = "defaultmime_" + activityName;
        editor.putString(mimePrefName, gdLocation.getMimeType());
        editor.commit();
    }

    @Override
    public boolean requiresInternetConnection() {
        return true;
    }

    /**
     * Starts the account chooser on the given activity and returns the handler. The flow goes on
     * only when activity results are passed to the handler's onActivityResult.
     */
    @Override
    public AuthActivityHandler authorise(Activity activity, Runnable onAuthorised, Runnable onCancelled) {
        GDriveAuthActivityHandler handler = new GDriveAuthActivityHandler(
                activity, onAuthorised, onCancelled);
        handler.beginAuthorisation();
        return handler;
    }

    @Override
    public String getProtocolPrefix() {
        return "drive://";
    }

    @Override
    public boolean canFilesWithSameNameExistInFolder(FileObject folder){
        // Script projects return false and any other Drive folder returns true; anything that is
        // not a GoogleDriveFile also returns false.
        if (folder instanceof GoogleDriveFile) {
            GoogleDriveFile gdFolder = (GoogleDriveFile) folder;
            // Apps script projects cannot contain files with the same name
            if (gdFolder.getMimeType().equals(GoogleDrive.MIME_GOOGLE_APPS_SCRIPT)) {
                return false;
            }
            return true;
        }
        return false;

    }

    @Override
    public boolean usesFilepaths() {
        // Items are addressed by Drive IDs; the paths built in this class are only for display.
        return false;
    }


    /**
     * Runs a two-step flow. The account chooser's result selects an account and builds the client,
     * and a one-item list request on a background thread then tests access. A recoverable auth
     * error launches Drive's consent screen, and that screen's result finishes the flow.
     */
    private class GDriveAuthActivityHandler implements AuthActivityHandler {

        /**
         * Request codes that let onActivityResult tell this handler's two activity results apart.
         */
        private final static int REQUEST_CHOOSE_ACCOUNT = 80;
        private final static int REQUEST_AUTHORISE_GDRIVE = 81;

        /**
         * Kept between the two results so the consent step can apply and store the same chosen
         * name.
         */
        private String mGoogleAccountName;
        private Activity mActivity;
        private Runnable mOnAuthorised, mOnCancelled;

        public GDriveAuthActivityHandler(Activity activity, Runnable onAuthorised, Runnable onCancelled) {
            mActivity = activity;
            mOnAuthorised = onAuthorised;
            mOnCancelled = onCancelled;
        }

        public void beginAuthorisation() {
            mActivity.startActivityForResult(
                    GoogleDrive.mCredential.newChooseAccountIntent(), REQUEST_CHOOSE_ACCOUNT);
        }

        @Override
        public void onActivityResume() {
            // Nothing
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                case REQUEST_CHOOSE_ACCOUNT:
                    // A cancelled chooser, or a result without data or extras, ends the flow with
                    // the cancel callback.
                    if (resultCode != Activity.RESULT_OK
                            || data == null || data.getExtras() == null) {
                        if (mOnCancelled != null) {
                            mOnCancelled.run();
                        }
                        break;
                    }

                    // The chooser returns the picked account name in the "authAccount" extra.
                    mGoogleAccountName = data.getStringExtra("authAccount");
                    if (mGoogleAccountName != null) {
                        // The client is built before the account is tested, so accountLinked
                        // already returns true while the background check is running.
                        mCredential.setSelectedAccountName(mGoogleAccountName);
                        // Setup service object
                        mService = new com.google.api.services.drive.Drive.Builder(
                                AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                                mCredential).build();
                        QuodaApplication.performOnBackgroundThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (mGoogleAccountName == null || mGoogleAccountName.length() <= 0) {
                                        if (mOnCancelled != null) {
                                            mOnCancelled.run();
                                        }
                                        return;
                                    } else {
                                        // The one-item list only checks that the credential can
                                        // reach Drive; its result is discarded.
                                        mService.files().list().setMaxResults(1).execute();
                                    }
                                } catch (UserRecoverableAuthIOException e) {
                                    // Drive needs the user's consent, so the intent from the
                                    // exception is launched, and the REQUEST_AUTHORISE_GDRIVE
                                    // result continues the flow.
                                    mActivity.startActivityForResult(
                                            e.getIntent(), REQUEST_AUTHORISE_GDRIVE);
                                    return;
                                } catch (Exception e) {
                                    // Any other failure reports cancellation, posted to the UI
                                    // thread because this code runs in the background.
                                    if (mOnCancelled != null) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mOnCancelled.run();
                                            }
                                        });
                                    }
                                    return;
                                }
                                // Store the account name
                                GoogleDrive.this.saveAccountName(mGoogleAccountName);

                                // Run on auth'd
                                if (mOnAuthorised != null) {
                                    // The success callback is posted to the UI thread, and only
                                    // after the account name has been saved.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mOnAuthorised.run();
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        if (mOnCancelled != null) {
                            mOnCancelled.run();
                        }
                    }
                    break;
                case REQUEST_AUTHORISE_GDRIVE:
                    // When consent is granted, the client is rebuilt for the remembered name, the
                    // name is saved and the success callback runs.
                    if (resultCode == Activity.RESULT_OK) {
                        mCredential.setSelectedAccountName(mGoogleAccountName);
                        mService = new com.google.api.services.drive.Drive.Builder(
                                AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                                mCredential).build();
                        // Store the account name
                        GoogleDrive.this.saveAccountName(mGoogleAccountName);

                        // Run on auth'd
                        if (mOnAuthorised != null) {
                            mOnAuthorised.run();
                        }
                    } else {
                        // Refused consent reopens the account chooser instead of ending the flow.
                        mActivity.startActivityForResult(
                                mCredential.newChooseAccountIntent(), REQUEST_CHOOSE_ACCOUNT);
                    }
                    break;
            }
        }
    }


    /**
     * A file inside a script project. It holds the entry's ID from the project's export, the
     * project's Drive ID as the parent ID, and the export's type string.
     */
    public static class AppsScriptFile extends FileObject {

        private String mId;
        private String mParentId;
        private String mType;

        /**
         * The ID is null for a file not yet saved; saveAppsScriptFile fills it in from the export
         * after the upload.
         */
        public AppsScriptFile(String id, String parentId, String type) {
            super(false, GOOGLE_DRIVE_UUID);
            mId = id;
            mParentId = parentId;
            mType = type;
        }

        public String getId() {
            return mId;
        }

        public void setId(String id) {
            mId = id;
        }

        public String getParentId() {
            return mParentId;
        }

        public void setType(String type) {
            mType = type;
        }

        public String getType() {
            return mType;
        }

        /**
         * Equality is decided by the export ID alone, whatever the paths or names.
         */
        @Override
        public boolean equals(Object object) {
            boolean equivalent;
            if (object == this) {
                equivalent = true;
            } else if (!(object instanceof AppsScriptFile)) {
                equivalent = false;
            } else {
                AppsScriptFile file = (AppsScriptFile) object;
                equivalent = file.getId().equals(this.getId());
            }
            return equivalent;
        }
    }


    /**
     * A Drive item identified by its ID, with its parent's ID when known and the Drive MIME type;
     * the MIME type decides whether the item counts as a folder or a script project.
     */
    public static class GoogleDriveFile extends FileObject {

        private String mId;
        private String mParentId;
        private String mMimeType;

        /**
         * A directory starts with the folder MIME type; a non-directory has none until setMimeType
         * is called.
         */
        public GoogleDriveFile(boolean isDir, String id, String parentId) {
            super(isDir, GOOGLE_DRIVE_UUID);
            mId = id;
            mParentId = parentId;
            if (isDir) {
                mMimeType = MIME_FOLDER;
            }
        }

        /**
         * Decided from the MIME type rather than the constructor flag, so giving a folder-built
         * object the script MIME type makes it a non-directory.
         */
        @Override
		public boolean isDir() {
            return mMimeType != null ? mMimeType.equalsIgnoreCase(MIME_FOLDER) : false;
		}

        public String getId() {
            return mId;
        }

        public void setId(String id) {
            mId = id;
        }

        public String getParentId() {
            return mParentId;
        }

        public void setMimeType(String mime) {
            mMimeType = mime;
        }

        public String getMimeType() {
            return mMimeType;
        }

        @Override
        public String getSizeDescription() {
            // Script projects show a label in place of a size.
            if (mMimeType != null && mMimeType.equals(MIME_GOOGLE_APPS_SCRIPT)) {
                return "Apps Script Project";
            }
            return super.getSizeDescription();
        }

        @Override
        public int getDrawableResource() {
            // Only script projects get an icon resource here; every other item returns 0.
            if (mMimeType != null && mMimeType.equals(MIME_GOOGLE_APPS_SCRIPT)) {
                return R.drawable.apps_script_project;
            }
            return 0;
        }

        /**
         * Equality is decided by the Drive ID alone.
         */
        @Override
        public boolean equals(Object object) {
            boolean equivalent;
            if (object == this) {
                equivalent = true;
            } else if (!(object instanceof GoogleDriveFile)) {
                equivalent = false;
            } else {
                GoogleDriveFile file = (GoogleDriveFile) object;
                equivalent = file.getId().equals(this.getId());
            }
            return equivalent;
        }
    }
}
