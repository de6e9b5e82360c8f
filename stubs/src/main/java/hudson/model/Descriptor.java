// Stand-in for Jenkins' hudson.model.Descriptor: the form side of a configurable thing; keeps its own settings
// in a file under JENKINS_HOME (system property, else ~/.jenkins), as Jenkins does.
package hudson.model;

import hudson.ExtensionList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest;

public abstract class Descriptor<T> {

    private static final ExtensionList<Descriptor> ALL = new ExtensionList<>();

    /** The descriptor of a describable class: its nested Descriptor, created once. */
    public static Descriptor<?> of(Class<?> describable) {
        for (Class<?> c : describable.getClasses()) {
            if (Descriptor.class.isAssignableFrom(c)) {
                return ALL.get(c.asSubclass(Descriptor.class));
            }
        }
        throw new IllegalArgumentException("no descriptor in " + describable.getName());
    }

    public String getDisplayName() {
        return getClass().getSimpleName();
    }

    public boolean configure(StaplerRequest req, JSONObject json) throws FormException {
        return true;
    }

    private File getConfigFile() {
        String home = System.getProperty("JENKINS_HOME", System.getProperty("user.home") + "/.jenkins");
        return new File(home, getClass().getName() + ".ser");
    }

    /**
     * Writes a Java-serialized map of the non-static, non-transient fields declared by this class
     * itself to a .ser file. Jenkins instead writes XStream XML to a .xml file and includes
     * inherited fields.
     */
    public synchronized void save() {
        Map<String, Object> values = new LinkedHashMap<>();
        try {
            for (Field f : getClass().getDeclaredFields()) {
                if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                    f.setAccessible(true);
                    values.put(f.getName(), f.get(this));
                }
            }
            File file = getConfigFile();
            file.getParentFile().mkdirs();
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(values);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void load() {
        File file = getConfigFile();
        if (!file.exists()) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            Map<?, ?> values = (Map<?, ?>) in.readObject();
            for (Map.Entry<?, ?> e : values.entrySet()) {
                Field f = getClass().getDeclaredField((String) e.getKey());
                f.setAccessible(true);
                f.set(this, e.getValue());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class FormException extends Exception {

        private static final long serialVersionUID = 1L;

        /** The message is what the form shows beside the field formField. */
        public FormException(String message, String formField) {
            // formField is dropped here, whereas Jenkins' FormException keeps it and returns it
            // from getFormField.
            super(message);
        }
    }
}
