// Stand-in for Jenkins' hudson.util.ListBoxModel: the choices of a drop-down list.
package hudson.util;

import java.util.ArrayList;

public class ListBoxModel extends ArrayList<ListBoxModel.Option> {

    private static final long serialVersionUID = 1L;

    public void add(String nameAndValue) {
        add(nameAndValue, nameAndValue);
    }

    /**
     * Returns nothing here, whereas Jenkins' add methods return the model for chaining.
     */
    public void add(String name, String value) {
        add(new Option(name, value));
    }

    public static final class Option {
        public final String name;
        public final String value;

        public Option(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return name + " = " + value;
        }
    }
}
