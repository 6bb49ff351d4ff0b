// Stand-in for the host platform: the host of the services by type
package kd.bos.service;

public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == kd.bos.service.metadata.MetadataService.class) {
            return (T) new kd.bos.service.metadata.MetadataService();
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
