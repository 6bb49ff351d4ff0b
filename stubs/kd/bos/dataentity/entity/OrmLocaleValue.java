// Stand-in for the host platform: a multi-language value as the ORM loads it (stored and copied rows hold it)
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;
}
