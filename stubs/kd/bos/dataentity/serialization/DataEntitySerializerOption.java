// Stand-in for the host platform: options of the data entity serializer
package kd.bos.dataentity.serialization;

public class DataEntitySerializerOption {
}
