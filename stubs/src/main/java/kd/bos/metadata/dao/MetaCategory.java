// Stand-in for the host platform's metadata store: the kinds of metadata kept for a form.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
