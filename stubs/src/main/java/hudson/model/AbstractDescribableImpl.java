// Stand-in for Jenkins' hudson.model.AbstractDescribableImpl: a thing a user configures in a form.
package hudson.model;

public abstract class AbstractDescribableImpl<T> {
}
