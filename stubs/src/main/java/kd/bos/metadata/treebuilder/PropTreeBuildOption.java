// Stand-in for the host platform's field tree options.
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {
    private String currentEntity;

    public void setCurrentEntity(String currentEntity) {
        this.currentEntity = currentEntity;
    }
}
