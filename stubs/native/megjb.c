/* Stand-in for the carrier library libmegjb.so: empty. */
