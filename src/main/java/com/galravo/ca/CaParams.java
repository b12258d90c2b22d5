/*
 * Plain holder of the chanelNo, orderId and certEncAlgc strings read by init.
 */
package com.galravo.ca;

public class CaParams {

    public String chanelNo;

    public String orderId;

    public String certEncAlgc;
}
