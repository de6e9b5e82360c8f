// Stand-in for Jenkins as the host of the plug-in (017): keeps the global configuration (under JENKINS_HOME), creates
// each step from the values a user enters in its form (@DataBoundConstructor/@DataBoundSetter, as Stapler binds),
// answers the forms' doCheck/doFill/doTestConnection calls, and runs a build: the wrappers' setUp, then the build steps
// and post-build steps, with a workspace, a console log (also kept in jobs/JOB/builds/N/log) and the environment.
package jenkins;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.AbstractBuild;
import hudson.model.AbstractProject;
import hudson.model.BuildListener;
import hudson.model.Descriptor;
import hudson.tasks.Builder;
import hudson.tasks.Publisher;
import hudson.util.Secret;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import jenkins.model.GlobalConfiguration;
import jenkins.tasks.SimpleBuildWrapper;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import org.apache.commons.io.output.TeeOutputStream;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest;

public final class JenkinsHost {

    private JenkinsHost() {
    }

    /**
     * java -DJENKINS_HOME=DIR jenkins.JenkinsHost
     *   configure GLOBAL_CONFIGURATION_CLASS FORM_JSON       Configure System > Save
     *   form DESCRIBABLE_CLASS METHOD [NAME=VALUE ...]        a form's check, list or button (doMETHOD)
     *   build JOB CLASS FORM_JSON [CLASS FORM_JSON ...]       runs a build with these steps, prints its log and environment
     */
    public static void main(String[] args) throws Exception {
        if (args[0].equals("configure")) {
            System.out.println(configure(args[1], args[2]));
        } else if (args[0].equals("form")) {
            Map<String, String> query = new LinkedHashMap<>();
            for (int i = 3; i < args.length; i++) {
                query.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
            }
            Object answer = form(args[1], args[2], query);
            System.out.println(answer instanceof List ? String.join("\n", ((List<?>) answer).stream().map(String::valueOf).toList()) : answer);
        } else {
            Map<String, String> env = build(args[1], System.out, java.util.Arrays.copyOfRange(args, 2, args.length));
            env.forEach((k, v) -> System.out.println(k + "=" + v));
        }
    }

    public static File home() {
        return new File(System.getProperty("JENKINS_HOME", System.getProperty("user.home") + "/.jenkins"));
    }

    /** Saves the form of a global configuration; returns "Saved" or the message the form shows. */
    public static String configure(String className, String form) throws Exception {
        GlobalConfiguration config = GlobalConfiguration.all().get(Class.forName(className).asSubclass(GlobalConfiguration.class));
        try {
            config.configure(request(), JSONObject.fromObject(form));
            return "Saved";
        } catch (Descriptor.FormException e) {
            return "Error: " + e.getMessage();
        }
    }

    /** Calls do + METHOD of the class's descriptor with the named query parameters, as a form page does. */
    public static Object form(String className, String method, Map<String, String> query) throws Exception {
        Descriptor<?> d = Descriptor.of(Class.forName(className));
        String name = "do" + Character.toUpperCase(method.charAt(0)) + method.substring(1);
        for (Method m : d.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                Object[] args = new Object[m.getParameterCount()];
                String[] names = args.length == 0 ? null : names(d.getClass(), name);
                for (int i = 0; i < args.length; i++) {
                    QueryParameter q = m.getParameters()[i].getAnnotation(QueryParameter.class);
                    String param = q.value().isEmpty() ? names[i] : q.value();
                    args[i] = bind(m.getGenericParameterTypes()[i], query.get(param));
                }
                return m.invoke(d, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs a build of JOB with the steps made from CLASS, FORM_JSON pairs; returns the build's environment. */
    public static Map<String, String> build(String job, PrintStream out, String... classAndForm) throws Exception {
        File builds = new File(home(), "jobs/" + job + "/builds");
        String[] done = builds.list();
        int number = (done == null ? 0 : done.length) + 1;
        File workspace = new File(home(), "workspace/" + job);
        workspace.mkdirs();
        Map<String, String> env = new TreeMap<>(Map.of("JOB_NAME", job, "BUILD_NUMBER", "" + number,
                "WORKSPACE", workspace.getPath(), "JENKINS_HOME", home().getPath()));
        List<Object> steps = new ArrayList<>();
        for (int i = 0; i < classAndForm.length; i += 2) {
            steps.add(bind(Class.forName(classAndForm[i]), JSONObject.fromObject(classAndForm[i + 1])));
        }
        AbstractBuild build = new AbstractBuild(new AbstractProject(job), number);
        boolean ok = true;
        new File(builds, "" + number).mkdirs();
        try (FileOutputStream log = new FileOutputStream(new File(builds, number + "/log"))) {
            PrintStream console = new PrintStream(new TeeOutputStream(out, log), true);
            BuildListener listener = () -> console;
            console.println("Started build " + job + " #" + number);
            for (Object s : steps) {
                if (s instanceof SimpleBuildWrapper) {
                    SimpleBuildWrapper.Context context = new SimpleBuildWrapper.Context();
                    ((SimpleBuildWrapper) s).setUp(context, build, new FilePath(workspace), new Launcher(), listener, new EnvVars(env));
                    env.putAll(context.getEnv());
                }
            }
            for (Object s : steps) {
                ok &= !(s instanceof Builder) || ((Builder) s).perform(build, new Launcher(), listener);
            }
            for (Object s : steps) {
                ok &= !(s instanceof Publisher) || ((Publisher) s).perform(build, new Launcher(), listener);
            }
            console.println("Finished: " + (ok ? "SUCCESS" : "FAILURE"));
        }
        return env;
    }

    /** A form value as the given type: text, number, flag, secret, list, or a describable made by its @DataBoundConstructor. */
    static Object bind(Type type, Object value) throws Exception {
        Class<?> c = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        String text = value == null || value instanceof JSONNull ? null : value.toString();
        if (c == int.class || c == long.class || c == Integer.class || c == Long.class) {
            long n = text == null || text.isBlank() ? 0 : Long.parseLong(text.trim());
            return c == int.class || c == Integer.class ? (Object) (int) n : (Object) n;
        }
        if (c == boolean.class || c == Boolean.class) {
            return Boolean.parseBoolean(text);
        }
        if (text == null || c == String.class) {
            return text;
        }
        if (c == Secret.class) {
            return Secret.fromString(text);
        }
        if (List.class.isAssignableFrom(c)) {
            List<Object> list = new ArrayList<>();
            for (Object o : value instanceof JSONArray ? (JSONArray) value : JSONArray.fromObject(List.of(value))) {
                list.add(bind(((ParameterizedType) type).getActualTypeArguments()[0], o));
            }
            return list;
        }
        for (Constructor<?> k : c.getConstructors()) {
            if (k.isAnnotationPresent(DataBoundConstructor.class)) {
                Object[] args = new Object[k.getParameterCount()];
                String[] names = names(c, null);
                for (int i = 0; i < args.length; i++) {
                    args[i] = bind(k.getGenericParameterTypes()[i], ((JSONObject) value).opt(names[i]));
                }
                Object bean = k.newInstance(args);
                bindSetters(bean, (JSONObject) value);
                return bean;
            }
        }
        throw new IllegalArgumentException("cannot bind " + c.getName());
    }

    /** Parameter names, as Stapler's annotation processor records them beside the class: NAME.stapler, NAME/METHOD.stapler. */
    private static String[] names(Class<?> c, String method) throws IOException {
        String resource = "/" + c.getName().replace('.', '/').replace('$', '/') + (method == null ? "" : "/" + method) + ".stapler";
        try (InputStream in = c.getResourceAsStream(resource)) {
            Properties p = new Properties();
            if (method == null) {
                p.load(in);
            }
            return (method == null ? p.getProperty("constructor") : new String(in.readAllBytes(), StandardCharsets.UTF_8)).trim().split(",");
        }
    }

    private static void bindSetters(Object bean, JSONObject form) throws Exception {
        for (Method m : bean.getClass().getMethods()) {
            String property = m.getName().length() > 3 ? Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4) : "";
            if (m.isAnnotationPresent(DataBoundSetter.class) && form.has(property)) {
                m.invoke(bean, bind(m.getGenericParameterTypes()[0], form.get(property)));
            }
        }
    }

    /** The request a form is submitted with: binds the submitted JSON onto an object. */
    private static StaplerRequest request() {
        return (StaplerRequest) Proxy.newProxyInstance(JenkinsHost.class.getClassLoader(), new Class<?>[] {StaplerRequest.class},
                (proxy, m, a) -> {
                    if (m.getName().equals("bindJSON") && a.length == 2 && a[1] instanceof JSONObject) {
                        bindSetters(a[0], (JSONObject) a[1]);
                        return null;
                    }
                    throw new UnsupportedOperationException(m.getName());
                });
    }
}
