// Stands in for the host's kd.bos.metadata.dao.MetaCategory: kinds of design metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
