/*
 * Empty marker interface: it declares no methods, so implementing it adds no behaviour.
 */
package com.ixnenor.gameflux;

public interface ItemModel {
}
