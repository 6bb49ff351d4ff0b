// Stand-in for the host platform.
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {
    default void beforePropertyChanged(PropertyChangedArgs e) {
    }

    default void propertyChanged(PropertyChangedArgs e) {
    }
}
