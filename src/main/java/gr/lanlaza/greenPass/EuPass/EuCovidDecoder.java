/*
 * Turns a scanned certificate string into an EuPassDto. It drops the first four characters and
 * Base45-decodes the rest, then zlib-inflates the bytes. The inflated bytes are read as a COSE
 * Encrypt0 message, and its CBOR content is printed as text. The numeric keys in that text are
 * quoted so org.json can parse it, and the resulting JSONObject is handed to
 * EuPassDto.mapJsonObjectToDto.
 */
package gr.lanlaza.greenPass.EuPass;

import COSE.CoseException;
import COSE.Encrypt0Message;
import COSE.Message;

import com.google.iot.cbor.CborMap;
import com.google.iot.cbor.CborParseException;

import gr.lanlaza.greenPass.dto.EuPassDto;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import nl.minvws.encoding.Base45;

import org.json.JSONException;
import org.json.JSONObject;

public class EuCovidDecoder {
    private static final int BUFFER_SIZE = 1024;

    public static EuPassDto Decoder(String scanned) throws DataFormatException, CoseException, CborParseException, JSONException {
        // decode base45
        byte[] byteCompressed = Base45.getDecoder().decode(scanned.substring(4));
        //Decompress the bytes
        Inflater inflater = new Inflater();
        inflater.setInput(byteCompressed);
        // The compressed length is only the starting capacity; the stream grows as inflated chunks
        // are written.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(byteCompressed.length);
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // a truncated payload leaves the inflater waiting for input that never comes
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("truncated payload");
                }
                outputStream.write(buffer, 0, count);
            }
        } finally {
            // end() frees the inflater's native memory on both the normal path and the
            // truncated-payload throw.
            inflater.end();
        }
        Message coseMessage= Encrypt0Message.DecodeFromBytes(outputStream.toByteArray());
        // CBOR map text leaves integer keys bare, which org.json rejects, so each replaceFirst
        // quotes the first match of one key; only the first match is touched, so the call order
        // decides which key each one hits.
        String cborParse = CborMap.createFromCborByteArray(coseMessage.GetContent()).toString(1)
                .replaceFirst("6:","\"6\":")
                .replaceFirst("4:","\"4\":")
                .replaceFirst("1:","\"1\":")
                .replaceFirst("-260:","\"-260\":")
                .replaceFirst("1:\\{","\"1\":{");
        // Text that is still not a valid JSON object makes this throw JSONException, which
        // propagates to the caller.
        JSONObject euPass = new JSONObject(cborParse);
        System.out.println(euPass);
        EuPassDto euPassDto = new EuPassDto();
        euPassDto.mapJsonObjectToDto(euPass);
        return euPassDto;
    }

}
