/*
 * Declares an empty package-private class with no fields or methods.
 */
package cu.lestebang.utiletecsalite.lite.util;

class AppUpdater {
}
