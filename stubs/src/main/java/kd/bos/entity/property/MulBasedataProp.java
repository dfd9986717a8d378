// Stand-in for the host platform's multi-reference property: a field whose rows hold fbasedataid and fbasedataid_id.
package kd.bos.entity.property;

public class MulBasedataProp extends FieldProp {
    private final String orgFunc;

    public MulBasedataProp(String name, String caption, String refEntity, boolean mustInput, String orgFunc) {
        super(name, caption, "mulref", refEntity, null, mustInput);
        this.orgFunc = orgFunc;
    }

    public String getOrgFunc() {
        return orgFunc;
    }
}
