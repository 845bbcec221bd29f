/*
 * A mutable holder for three ints that can be copied field by field. It is serialized as three
 * big-endian 4-byte ints, 12 bytes in all. readFrom reads in the same order writeTo writes, so a
 * written triple reads back unchanged.
 */
package app.spider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class IntTriple {

    public int first;
    public int second;
    public int third;

    public IntTriple(int first, int second, int third) {

        this.first = first;
        this.second = second;
        this.third = third;
    }

    public void copyTo(IntTriple triple) {

        triple.first = first;
        triple.second = second;
        triple.third = third;
    }

    public void readFrom(DataInputStream input) throws IOException {

        first = input.readInt();
        second = input.readInt();
        third = input.readInt();
    }

    public void writeTo(DataOutputStream output) throws IOException {

        output.writeInt(first);
        output.writeInt(second);
        output.writeInt(third);
    }

}
