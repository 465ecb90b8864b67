// Stand-in for the persistence framework's Query: only the members this code calls.
package com.adventnet.ds.query;

public interface Query {
}
