// Stand-in for the separate download option app's file service: deletes a file the app may not.
package system.option.aidl;

interface IDownloadService {
    boolean deleteFile(String path);
}
