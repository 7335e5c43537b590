/*
 * One process-wide store of BltcGroup entries, created on the first getInstance call and shared
 * afterwards, with lookups keyed by the meshAddress field through the inherited contains and get.
 */
package tw.com.alvovik.light.model;

public class Groups extends DataStorageImpl<BltcGroup> {

    private static Groups mThis = null;

    private Groups() {

    }

    public static Groups getInstance() {
        if(mThis == null) {
            mThis = new Groups();
        }
        return mThis;
    }

    public boolean contains(int meshAddress) {
        return contains("meshAddress", meshAddress);
    }

    public BltcGroup getByMeshAddress(int meshAddress) {
        return get("meshAddress", meshAddress);
    }

}
