/*
 * Message envelope that travels as JSON between devices: a DataType, a needRequest flag, a
 * runNumber and a payload. The payload is held as its own JSON string, so any object can be
 * carried and later decoded by the receiver into a type it chooses with parseAs or parseToken.
 * toJson turns the whole envelope into the text that UdpServer parses back with Gson.
 */
package net.dx.room.comm;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class DataBodyBean {

    /**
     * A bean built with the no-argument constructor, or decoded without a type field, stays ETC.
     */
    public DataType dataType = DataType.ETC;

    public enum DataType {
        ETC, 
        REQUEST_JOIN, 
        RESPONSE_JOIN, 
        REQUEST_QUIT, 
        RESPONSE_QUIT, 
        HOST_BEAT, 
        CLIENT_BEAT, 
        SEND_FILE, CANCEL_DOWN, CANCEL_UP, 
        UPDATE
        }

    /**
     * data is JSON text, so toJson produces JSON that holds this payload as an escaped string
     * inside it.
     */
    private String data;
    public boolean needRequest;
    public String runNumber; 
    
    /**
     * Gson uses this constructor when decoding, so the field defaults above apply to fields
     * missing from the JSON.
     */
    public DataBodyBean(){}
    
    public DataBodyBean(DataType dataType, boolean needRequest, String runNumber){
        setHeader(dataType,needRequest,runNumber);
    }

    
    public DataBodyBean(DataType type, boolean needRequest, String runNumber,  Object data) {
        setWithData(type,needRequest,runNumber,data);
    }
    
    public DataBodyBean(DataBodyBean other) {
        super();
        copyFrom(other);
    }

    public void setHeader(DataType dataType, boolean needRequest,
            String runNumber) {
        // reset runs first, so setHeader alone leaves the bean with no payload.
        reset();
        this.dataType = dataType;
        this.needRequest = needRequest;
        this.runNumber = runNumber;
    }

    public void setWithData(DataType type, boolean needRequest,
            String runNumber, Object obj) {
        setHeader(type, needRequest, runNumber);
        this.data = new Gson().toJson(obj);
    }
    

    /**
     * The payload string is decoded again for every call, so the result is a new object each time;
     * when data is null, Gson returns null.
     */
    public <T> T parseAs(Class<T> classOfT) {
        return new Gson().fromJson(data, classOfT);
    }
    
    public void setData(Object obj){
        this.data = new Gson().toJson(obj);
    }

    /**
     * Used for generic payloads such as lists, where a Class object cannot carry the element type.
     */
    public <T> T parseToken(TypeToken<T> typeToken) {
        return new Gson().fromJson(data, typeToken.getType());
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return "DataBody [dataType=" + dataType + ", data="
                + data + ", needRequest=" + needRequest + ", runNumber="
                + runNumber + "]";
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public void reset() {
        dataType = DataType.ETC;
        needRequest = false;
        runNumber = null;
        data = null;
    }

    /**
     * Copies all four fields; data is an immutable String, so sharing it between beans is
     * harmless.
     */
    public void copyFrom(DataBodyBean bodyBean) {
        dataType = bodyBean.dataType;
        data = bodyBean.data;
        needRequest = bodyBean.needRequest;
        runNumber = bodyBean.runNumber;
    }

}
