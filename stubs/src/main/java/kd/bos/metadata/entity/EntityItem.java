// Stands in for the host's kd.bos.metadata.entity.EntityItem: an item of an entity's design metadata.
package kd.bos.metadata.entity;

public class EntityItem<T> {
}
