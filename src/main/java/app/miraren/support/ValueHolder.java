/*
 * Wraps one mutable String in a public field set at construction.
 */
package app.miraren.support;

public class ValueHolder {
    public String value;
    public ValueHolder(String value){
        this.value = value;
    }
}
