/*
 * Single-method listener the network helpers use to hand back a result object, a Boolean or null.
 */
package kr.co.brirebex.brirebex.Api;

public interface Callback {

    void callback(Object object);

}
