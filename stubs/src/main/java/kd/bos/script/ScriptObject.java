package kd.bos.script;

/**
 * Stand-in of the host's script object: a Java object that scripts use as a script value. Besides
 * its public methods and bean properties, a name it does not have is looked up with its
 * {@code public Object __getUndefinedProperty(String name)} and an element ({@code obj['A!B']},
 * {@code obj[1001]}) with its {@code public Object __getUndefinedElement(Object element)} (the key
 * as text), when the class defines them. A name that is a plain identifier goes to the property
 * lookup first; any other key to the element lookup first.
 */
public interface ScriptObject {
}
