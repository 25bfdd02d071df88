// Stand-in for the separate download option app's download service; the browser only binds it.
package support.lib.option;

interface IDownloadOptionService {
}
