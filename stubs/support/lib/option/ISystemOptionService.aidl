// Stand-in for the separate download option app's system service; the browser only binds it.
package support.lib.option;

interface ISystemOptionService {
}
