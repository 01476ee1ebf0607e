/*
 * Marker interface that declares no members.
 */
package com.renreto.util.service;

public interface DataSourceService {
}
