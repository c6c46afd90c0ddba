// Stands in for the host's kd.bos.metadata.entity.MainEntity: the header of an entity's design metadata.
package kd.bos.metadata.entity;

public class MainEntity extends Entity<Object, Object> {
}
