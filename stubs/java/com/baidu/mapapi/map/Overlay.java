/*
 * Stand-in for the Baidu map SDK's overlay base type (the SDK cannot be had here).
 */
package com.baidu.mapapi.map;

public class Overlay {
}
