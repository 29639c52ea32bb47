/*
 * Builds an expression of value-function factors for rule scripts, storing each factor as v('...')
 * text and joining them with an operator, "+" by default.
 */
package kd.fi.bcm.computing;

import java.util.ArrayList;

import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSObject;

@KSObject
public class ScriptFactorList implements ScriptObject {

    /**
     * Each stored factor wraps its comma-joined arguments in this v('...') template.
     */
    private static final String vFunctionStr = "v('%s')";
    private ArrayList<String> factors = new ArrayList<>();


    /**
     * All arguments go into a single factor. Strings are kept verbatim and members become
     * dimension@member; for example, add("X", member A of Account) stores v('X,Account@A').
     */
    public void add(Object... objects) {
        ArrayList<String> result = new ArrayList<>();
        for(Object factor:objects){
            if (factor instanceof String) {
                result.add(factor.toString());
            } else if (factor instanceof ScriptMember) {
                ScriptMember scriptMember = (ScriptMember)factor;
                result.add(scriptMember.getDimension().getNumber() + "@" + scriptMember.number);
            } else {
                throw new UnsupportedOperationException(String.format("Object type (%s) is not supported", factor.getClass()));
            }
        }
        factors.add(String.format(vFunctionStr, String.join(",",result)));
    }

    /**
     * Unlike add, this makes one factor per element, so ["a","b"] stores v('a') and v('b').
     * Elements processed before an unsupported one stay added.
     */
    public void addAll(Object[] objArray) {
        for(Object factor:objArray){
            String result;
            if (factor instanceof String) {
                result = (String) factor;
            } else if (factor instanceof ScriptMember) {
                ScriptMember scriptMember = (ScriptMember)factor;
                result = scriptMember.getDimension().getNumber() + "@" + scriptMember.number;
            } else {
                throw new UnsupportedOperationException(String.format("Object type (%s) is not supported", factor.getClass()));
            }
            factors.add(String.format(vFunctionStr, result));
        }
    }

    /**
     * Only "size" is recognised, giving the factor count; any other name yields null instead of an
     * error.
     */
    public Object __getUndefinedProperty(String propertyName) {
        if (propertyName == null || propertyName.isEmpty()) {
            return null;
        }

        if (propertyName.equals("size")) {
            return factors.size();
        }
        return null;
    }

    @Override
    public String toString() {
        return this.toString("+");
    }

    /**
     * For example, factors v('a') and v('b') with "*" give v('a')*v('b'); an empty list gives an
     * empty string.
     */
    public String toString(String operator) {
        return String.join(operator, factors);
    }

}
