/*
 * Holds one navigation drawer entry: its title and a flag for whether to show a notification
 * marker, both changeable through setters.
 */
package cu.lestebang.utiletecsalite.lite;

class NavDrawerItem {
    private String title;
    private boolean showNotify;

    public NavDrawerItem(boolean showNotify, String title) {
        this.showNotify=showNotify;
        this.title=title;
    }

    public boolean isShowNotify() {
        return showNotify;
    }

    public void setShowNotify(boolean showNotify) {
        this.showNotify = showNotify;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
