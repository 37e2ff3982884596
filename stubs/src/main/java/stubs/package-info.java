/** Stand-ins for outside code and servers that can't be had here; each file says what it replaces. */
package stubs;
