// Stand-in for the host platform's entity API: the mark of a property that is a field of the form.
package kd.bos.entity.property;

public interface IFieldHandle {
}
