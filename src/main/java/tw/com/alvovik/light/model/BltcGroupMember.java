package tw.com.alvovik.light.model;

/**
 * Links one device address to one group, with the order used for that member.
 */
public class BltcGroupMember {
    /**
     * The mesh address of the group.
     */
    public int groupAddress;

    /**
     * The mesh address of the Mesh Light.
     */
    public int deviceAddress;

    /**
     * The member's sort
     */
    public int sort;

    @Override
    public String toString() {
        return "BltcGroupMember{" +
                "groupAddress=" + groupAddress +
                ", deviceAddress=" + deviceAddress +
                ", sort=" + sort +
                '}';
    }
}
