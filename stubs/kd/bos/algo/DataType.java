// Stand-in for the host platform: the type of a data set field
package kd.bos.algo;

public enum DataType {
    StringType, LongType, IntegerType, BooleanType, BigDecimalType, DateType, TimestampType, AnyType
}
