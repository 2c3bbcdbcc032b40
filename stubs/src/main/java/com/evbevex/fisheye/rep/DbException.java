// Stand-in for the host's database failure.
package com.evbevex.fisheye.rep;

public class DbException extends Exception {
}
