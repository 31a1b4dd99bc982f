/*
 * Generic lookup contract returning one entity of type T by numeric id.
 */
package com.brarano.base.persistence;

public interface IRepository<T> {
    public T getOne(long id);
}
