/*
 * Callback that a list adapter calls when it wants more rows.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto.transferStats.v2;

public interface OnLoadMoreListener {
    void onLoadMore();
}
