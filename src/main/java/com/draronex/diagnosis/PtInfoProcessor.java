/*
 * Answers info screens from the diagnosis stream directly, without showing anything in the app,
 * except type 2, which waits for text from the user. onProcess reads a type byte, skips one byte,
 * reads a byte array and discards a string. It then builds a reply body from the type and sends
 * the message back through DiagnoseUtils. For type 2 the message is kept in lastSharedMessage, and
 * onUserInput with key 100 completes the reply.
 */
package com.draronex.diagnosis;

import android.text.TextUtils;

import com.draronex.common.ByteUtils;
import com.ralmezo.platform.DiagnoseUtils;
import com.ralmezo.platform.SharedMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.io.UnsupportedEncodingException;

public class PtInfoProcessor extends DiagnosisProcessor {
    private SharedMessage lastSharedMessage;

    /**
     * This field is static, so every instance shares the expert type and it survives processor
     * switches; only its low 8 bits reach the reply.
     */
    private static int mExpertType = 0x00;
    public static void setExpertType(int iType){ mExpertType =iType;}
    public static int getExpertType(){return mExpertType;}

    @Override
    protected void onEnter(int prevType) {

    }

    @Override
    protected void onExit(int nextType) {

    }

    protected PtInfoProcessor(int type) {
        super(type);
    }

    @Override
    protected void onProcess(SharedMessage sharedMessage) {

        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());
        try {
            // The Finder moves forward on each call, so the type byte, the ignored byte, the array
            // and the string must be read in this order.
            int type = finder.nextByte();
            finder.nextByte();
            byte[] infobody = finder.nextArray();
            //获取更新地址，没用，丢弃
            finder.nextCString("UTF-8");
            String url = "";

            byte[] outbody = null;

            // Type 0 answers with a fixed four-byte body that carries the expert type twice; e.g.
            // expert type 2 gives {0x00, 0x01, 0x02, 0x02}.
            if( type == 0){
                //专家模式选择界面
                outbody = new byte[]{0x00,0x01
                        ,(byte)getExpertType()
                        ,(byte)getExpertType()};
            }else if( type == 2 ){
                // Type 2 sends no reply here; onUserInput answers the stored message later.
                lastSharedMessage = sharedMessage;
                return;
            }


            if( type == 0 || type == 6 || type == 7 || type == 8 )  {
            }else {
                // Other types echo the received array back, passed through convertCBinary and
                // followed by one zero byte.
                infobody = ByteUtils.convertCBinary(infobody);

                if( !TextUtils.isEmpty(url) ) {
                    byte[] urlStr = ByteUtils.convertCStringBytes(url);

                    byte[] output = new byte[infobody.length + urlStr.length];
                    System.arraycopy(infobody, 0, output, 0, infobody.length);
                    System.arraycopy(urlStr, 0, output, 0 + infobody.length, urlStr.length);
                    outbody = output;
                }else {
                    byte[] output = new byte[infobody.length+1];
                    System.arraycopy(infobody, 0, output, 0, infobody.length);
                    output[(int)(output.length-1)] = 0;
                    outbody = output;
                }
            }
            sharedMessage.setBody(outbody);
            // The reply always confirms with KEY_OK.
            sharedMessage.getHeader().getFixedHeader().setSelectedIndex(SharedMessage.KEY_OK);

            ByteBuf buf = DiagnoseUtils.getInstance().getByteBuf();
            sharedMessage.writeBuffer(buf);
            byte[] reply = ByteBufUtil.getBytes(buf);

            DiagnoseUtils.getInstance().reply(reply);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onProcessDummy(SharedMessage sharedMessage) {
        onProcess(sharedMessage);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
            // Only key 100 is handled, and only after a type 2 message has been stored; other keys
            // return false and send nothing.
            if (userInput.getKey() == 100) {
                // The body is convertCBinary of an empty array followed by the first parameter as
                // C-string bytes; if encoding fails, only the binary part is sent.
                byte[] inputBody = ByteUtils.convertCBinary(new byte[0]);

                byte[] inputStr = new byte[0];
                try {
                    inputStr = ByteUtils.convertCStringBytes(userInput.getParameters()[0]);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                byte[] output = new byte[inputBody.length + inputStr.length];
                System.arraycopy(inputBody, 0, output, 0, inputBody.length);
                System.arraycopy(inputStr, 0, output, 0 + inputBody.length, inputStr.length);

                lastSharedMessage.setBody(output);
                lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(SharedMessage.KEY_OK);

                ByteBuf buf = DiagnoseUtils.getInstance().getByteBuf();
                lastSharedMessage.writeBuffer(buf);
                byte[] reply = ByteBufUtil.getBytes(buf);

                DiagnoseUtils.getInstance().reply(reply);
                return true;
            } else {
                return false;
            }
    }

}
