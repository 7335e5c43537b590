/*
 * Plain data for one grid cell: the mesh address that serves as its stable id, two labels, an icon
 * resource id and the sort key that DraggableGridAdapter orders by.
 */
package tw.com.alvovik.light.model;

public class DraggableItem {
    public int meshAddress;
    public String name;
    public String subName;
    public int iconId;
    public int sort;

    @Override
    public String toString() {
        return "DraggableItem{" +
                "meshAddress=" + meshAddress +
                ", name='" + name + '\'' +
                ", subName='" + subName + '\'' +
                ", iconId=" + iconId +
                ", sort=" + sort +
                '}';
    }
}
