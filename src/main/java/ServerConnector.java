import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ServerConnector implements Runnable {

	public static Form createForm(String p_Title, boolean p_EnableUserID,boolean p_LoadContact,boolean p_EnableOkMenu) {
		return createFormWithCommands(p_Title,p_EnableUserID,p_LoadContact,p_EnableOkMenu, true);
	}

	public static Form createFormWithCommands(String p_Title, boolean p_EnableUserID,boolean p_LoadContact,boolean p_EnableOkMenu, boolean p_EnableCancelMenu) {
		TextResources.canvas.clearCommands();
		loading = true;
		TextResources.canvas.activateMenu();
		Form l_Form = new Form("");
		nameField = new TextField(TextResources.getString(129), playerName,14, TextField.NUMERIC);
        passField = new TextField(TextResources.getString(130), playerPassword,12, TextField.ANY); 
        l_Form.append(p_Title);
        if (p_LoadContact) {
            passField = new TextField(TextResources.getString(138), defaultCode,5, TextField.ANY);
            l_Form.append(passField);
        } else {
            if (p_EnableUserID) {
                l_Form.append(nameField);
                l_Form.append(passField);
            }
        }
		if (p_EnableOkMenu) {
			GameMIDlet.instance.okCommand = new Command(TextResources.getString(6),
					Command.OK, 1);
			l_Form.addCommand(GameMIDlet.instance.okCommand);
		}
		if (p_EnableCancelMenu) {
			GameMIDlet.instance.backCommand = new Command(TextResources.getString(7),
					Command.BACK, 1);
			l_Form.addCommand(GameMIDlet.instance.backCommand);
		}
        
		l_Form.setCommandListener(GameMIDlet.instance);
		MainCanvas.display.setCurrent(l_Form);
		return l_Form;
	}

    public static  boolean isValidCode(int p_Resp) {
        if ( p_Resp >=3 && (p_Resp!=47) && (p_Resp!=48) ) {
            return true;
        }
        return false;
    }

    public static  int adjustIndex(int p_Index, boolean p_IsUp) {
        if (p_IsUp) {
            return p_Index + 4;
        } else {
            return p_Index + 0;
        }
    }

    public static  int getStepSlot() {
        return stepIndex % 4;
    }

    public static  void resetFlags() {
        scoreValue = 0;
        flagA = 0;
        flagB = 0;
        flagC = 0;
    }

    public static  boolean isErrorAPI(int p_Resp) {
        if (p_Resp >=50) {
            return true;
        }
        return false;
    }

    public static  final void splitPayload() {
        try {
            DataInputStream l_is = new DataInputStream(new ByteArrayInputStream(bodyData));
            headerData = new byte[l_is.readByte()*100+l_is.readByte()];
            l_is.readFully(headerData);
            byte[] l_body = new byte[l_is.readByte()*100+l_is.readByte()];
            l_is.readFully(l_body);
            l_is.close();
            bodyData = l_body;
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    private static  final byte[] buildRequest(int p_Prefix, int p_ErrPrefix, int p_ReqType) {
        try {
            ByteArrayOutputStream l_bos = new ByteArrayOutputStream();
            DataOutputStream l_dos = new DataOutputStream(l_bos);
            l_dos.writeInt(p_Prefix);
            l_dos.writeInt(p_ErrPrefix);
            l_dos.writeInt(p_ReqType);
            l_dos.writeInt(stepIndex);
            l_dos.writeInt(requestType);
            l_dos.writeInt(lastCommand);
            l_dos.writeUTF(playerName);
            l_dos.writeUTF(playerPassword);
            if (bodyData != null && bodyData.length > 0) {
                 l_dos.write(bodyData);
            }
            byte[] data = l_bos.toByteArray();
            l_dos.close();
            return data;
        } catch (Exception e) {
        }

        return null;
    }

    public static  void openWebsite() {
        try {
            GameMIDlet.instance.platformRequest("http://www.homepage.example");
        } catch (Exception e) {
        }
    }

    public static  void startRequest(byte p_RequestType) {
        requestActive = true;
        activeState = p_RequestType;
        awaitingResponse = false;  
        bodyData = null;
        if (p_RequestType == 1) {
            if (requestType == 3) {
                bodyData = new byte[] {
                    connectMode
                };
            }
            if (requestType == 2) {
                stepIndex = adjustIndex(baseStep, true); 
            }
            if ((requestType == 2)) {
                try {
                    BattleScreen.prepareState();
                    bodyData = gameState.exportState(true);
                } catch (Exception ie) {}
            }
            if (requestType == 6) {
                try {
                    ByteArrayOutputStream l_bos = new ByteArrayOutputStream();
                    DataOutputStream l_dos = new DataOutputStream(l_bos);
                    l_dos.writeByte(flagA);
                    l_dos.writeByte(flagB);
                    l_dos.writeByte(scoreValue / 100);
                    l_dos.writeByte(scoreValue % 100);
                    l_dos.writeByte(gameState.stage);  
                    l_dos.writeUTF(defaultCode);
                    bodyData = l_bos.toByteArray();
                    l_dos.close();
                } catch (Exception ie) {}
            }
        }
        gameState.requestStartTime = gameState.elapsedTime;
        if (gameState.connector == null) {
            gameState.connector = new ServerConnector(); 
        }
        result = 999;
        threadMode = p_RequestType;
        requestThread = new Thread(gameState.connector);
        requestThread.start();
        TextResources.canvas.setCommands(null, TextResources.getString(9));
    }

    public final void run() {
        try {
            // Follow-up connection using the settings from the last server reply
            if (threadMode == 2) {
                TextResources.canvas.activateMenu();
                int l_Resp = 99;
                switch (responseType) {
                    case RT_CONN_RESPONSE: {
                        boolean l_UseProxy = (connectMode != 1);
                        httpClient = new HttpClient(targetUrl, l_UseProxy, paramCount, paramBytes, clientOption);
                        if (requestThread != Thread.currentThread()) {
                            return;
                        }
                        if (reportUrl != null) {
                            httpClient.setReportUrl(reportUrl);
                        }
                        if (reportData != null) {
                            httpClient.setReportData(reportData);
                        }
                        reportUrl = null;
                        reportData = null;
                        byte status = httpClient.getStatus();
                        if (status == 1) {
                            HttpResponse l_res = httpClient.getResponse();
                            if (l_res != null && l_res.getBody() != null) {
                                byte[] data = l_res.getBody();
                                awaitingResponse = true;
                                l_Resp = parseResponse(data);
                            } else {
                                status = 99;
                            }
                        }
                        boolean l_Err = (status != 1);
                        if ((reportMode == REPORT_ON_ERROR && l_Err) || (reportMode == REPORT_ALWAYS)) {
                            httpClient.submitStatus(PREFIX, ERR_PREFIX, l_Err ? 1 : 0);
                        }
                        break;
                    }
                    case RT_TRANSPARENT_RESPONSE: {
                        boolean l_UseProxy = (connectMode != 1);
                        httpClient = new HttpClient(targetUrl, l_UseProxy, (byte)(paramCount-1), paramBytes, clientOption);
                        if (requestThread != Thread.currentThread()) {
                            return;
                        }
                        if (reportUrl != null) {
                            httpClient.setReportUrl(reportUrl);
                        }
                        if (reportData != null) {
                            httpClient.setReportData(reportData);
                        }
                        reportUrl = null;
                        reportData = null;
                        byte status = httpClient.getStatus();
                        if (status == 1) {
                            HttpResponse l_res = httpClient.getResponse();
                            if (l_res != null && l_res.getBody() != null) {
                                String l_Page = decodeText(l_res);
                                if (l_Page != null) {
                                    HttpRequest ref = httpClient.createRequest(l_Page, 1);
                                    if (ref != null && (targetUrl = ref.getUrl()) != null) {
                                        int l_Index = targetUrl.indexOf(MISC_U_TAG);
                                        if (l_Index >= 0) {
                                            url = targetUrl.substring(l_Index + MISC_U_TAG.length());
                                            startRequest((byte) 1);
                                            l_Resp = 999;
                                        }
                                    }
                                }
                            }
                        }
                        if ((reportMode == REPORT_ON_ERROR && l_Resp != 999) || (reportMode == REPORT_ALWAYS)) {
                            httpClient.submitStatus(PREFIX, ERR_PREFIX, l_Resp == 999 ? 0 : 1);
                        }
                        break;
                    }
                    default:
                        break;
                }

                result = l_Resp;
                TextResources.canvas.deactivateMenu();
                return;
            }

            boolean l_UseProxy = (connectMode != 1);
            TextResources.canvas.activateMenu();
            responseType = -1;
            String l_u = (url == null) ? serverUrl : url;   
            url = null;
            int l_Result = sendRequest(l_u, PREFIX, ERR_PREFIX, requestId);
            // A request cancelled meanwhile sets no result and goes no further
            if (requestThread != Thread.currentThread()) {
                return;
            }
            result = l_Result;
            boolean l_Err = (result == -1);
            if (reportMode == -1 || (reportMode == REPORT_ON_ERROR && l_Err) || (reportMode == REPORT_ALWAYS)) {
                HttpClient l_HttpClient = new HttpClient(null,l_UseProxy, (byte)0, null, (byte)0);
                l_HttpClient.setReportUrl(reportUrl);
                l_HttpClient.setReportData(reportData);
                reportUrl = null;
                reportData = null;
                l_HttpClient.submitStatus(PREFIX, ERR_PREFIX, l_Err ? 1 : 0);
            }
            TextResources.canvas.deactivateMenu();
            if (responseType != RT_CONN_RESPONSE && responseType != RT_TRANSPARENT_RESPONSE) {
                return;
            }
            // The server reply tells what to do next
            if (requestType == 4 && responseType == RT_CONN_RESPONSE) {
                gameState.messageLines = gameState.createMessageBox(msg, true, true);
            } else if (successAction == 0) {
                startRequest((byte) 2); 
            } else if (successAction == 1 || successAction == 3) { 
                gameState.messageLines = gameState.createMessageBox(msg, true, false);
            } else if (successAction == 2) {
                gameState.messageLines = gameState.createMessageBox(msg, true, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static  void cancelRequest() {
        if (requestThread != null) {
            requestActive = false;
            activeState = -1;
            requestThread = null;
            TextResources.canvas.deactivateMenu();
        }
    }

    private static  int sendRequest( String p_URL, int p_Prefix, int p_ErrPrefix, int p_RequestType) {
        if (p_URL == null) {
            return -1;
        }
        byte[] body = buildRequest(PREFIX, ERR_PREFIX, p_RequestType);
        HttpRequest l_req = new HttpRequest(p_URL, "POST", body, null);
        reportUrl = p_URL;
        boolean l_UseProxy = (connectMode != 1);
        try {
            HttpResponse l_res = HttpClient.execute(l_req, l_UseProxy, null);
            if (requestThread != Thread.currentThread()) {
                return -1;
            }
            if (l_res == null) {
                reportData = "doServlet return null".getBytes();
                return -1;
            }
            byte[] l_data = l_res.getBody();
            if (l_data == null || l_data.length <= 0) {
                reportData = "doServlet retruns null".getBytes();
                return -1;
            }
            if (l_data[0] == -1) {
                reportData = "doServlet data[0] == -1".getBytes();
                return -1;
            }
            int l_RespType = parseResponse(l_data);
            if (l_RespType == -1) {
                l_res = HttpClient.execute(l_req, l_UseProxy, null);
                if (requestThread != Thread.currentThread()) {
                    return -1;
                }
                if (l_res == null) {
                    reportData = "doServlet return null".getBytes();
                    return -1;
                }
                byte[] l_data2 = l_res.getBody();
                if (l_data2 == null || l_data2.length <= 0) {
                    reportData = "doServlet retruns null".getBytes();
                    return -1;
                }
                if (l_data2[0] == -1) {
                    reportData = "doServlet data[0] == -1".getBytes();
                    return -1;
                }
                reportData = l_data2;
                l_RespType = parseResponse(l_data2);
                if (l_RespType == -1) {
                    return -1;
                }
            } else {
                reportData = l_data;
            }
            return l_RespType;
        } catch (Exception ex) {
            reportData = ("doServlet's exception == "+ex.toString()).getBytes();
            return -1;
        }
    }

    private static int parseResponse(byte[] p_Buffer) {
        DataInputStream dis = wrapStream(p_Buffer);
        responseType = -1;
        try {
            responseType = (char) dis.read();
            if (responseType == RT_CONN_RESPONSE || responseType == RT_TRANSPARENT_RESPONSE) {
                dis.readByte();
                successAction = dis.readByte();
                msg = dis.readUTF();
                targetUrl = dis.readUTF();
                paramBytes = new byte[paramCount = dis.readByte()];
                for (int i = 0; i < paramCount; i++) {
                    paramBytes[i] = dis.readByte();
                }
                clientOption = dis.readByte();
                reportMode = dis.readByte();
                dis.readByte();
            } else {
                bodyData = null;
                if (responseType == RT_FILE_RESPONSE) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int len = 0;
                    while ((len = dis.read()) != -1) {
                        bos.write(len);
                    }
                    byte bodyBuffer[] = bos.toByteArray();
                       bos.close();
                    // For these request types the body arrives as hex text
                    if ((requestType == 3 || requestType == 5) && awaitingResponse) {
                        String body = new String(bodyBuffer);
                        bodyBuffer = hexToBytes(body.toCharArray());
                    }
                    if (requestType == 4) {
                        String body = new String(bodyBuffer);
                        serverValue = Integer.parseInt(body);
                    } else {
                        bodyData = bodyBuffer;
                    }
                } else {
                    lastMessage = dis.readUTF();
                }
            }
            awaitingResponse = false;
        } catch (Exception ex) {
            awaitingResponse = false;
            closeQuietly(dis);
            return -1;
        }
        closeQuietly(dis);
        return responseType;
    }

  
    private static  byte[] hexToBytes(char[] data) { 
        byte[] result = new byte[data.length / 2]; 
        for (int i = 0; i < result.length; i++) { 
            int high = Character.digit(data[ i << 1], 16); 
            int low = Character.digit(data[ (i << 1) + 1], 16); 
            int value = (high << 4) | low; 
            if (value > Byte.MAX_VALUE)  { 
                value -= 256;
            } 
            result[i] = (byte) value;
        } 

        return result;
    }  

    private static DataInputStream wrapStream(byte[] p_Buffer) {
        try {
            return new DataInputStream(new ByteArrayInputStream(p_Buffer));
        } catch (Exception ex) {
            return null;
        }
    }

    private static void closeQuietly(InputStream p_IS) {
        try {
            if (p_IS == null) {
                return;
            }
            p_IS.close();
        } catch (Exception e) {
        }
    }

    private static String decodeText(HttpResponse p_Response) throws IOException {
        if (p_Response == null) {
            return null;
        }
        byte[] body = p_Response.getBody();
        if (body == null) {
            return null;
        }
        String s = null;
        String cType = p_Response.getContentType();
        if (cType == null || (cType.indexOf("application/vnd.wap.wmlc") < 0 && cType.indexOf("application/vnd.wap.wbxml") < 0)) {
            try {
                s = new String(body, "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
                s = new String(body);
            }
        } else {
            s = HttpClient.decodeWbxml(body);
            if (s == null) {
                return null;
            }      
        }
        return s;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable p_Thrown) throws T {
        throw (T) p_Thrown;
    }

    public static final int PREFIX = 19;
    public static final String MISC_U_TAG = "MISC_U=";
    public static final byte ERR_PREFIX = 54;
    public static final byte REPORT_ON_ERROR = 1;
    public static final byte REPORT_ALWAYS = 2;
    public static final byte RT_FILE_RESPONSE = 49;
    public static final byte RT_CONN_RESPONSE = 56;
    public static final byte RT_TRANSPARENT_RESPONSE = 115;

    private static HttpClient httpClient;
    private static byte successAction = -1;
    private static String msg = null;
    private static String targetUrl = null;
    private static byte paramCount = -1;
    private static byte[] paramBytes;
    private static byte clientOption = -1;
    private static byte reportMode = -1;
    public static int requestId = 0;
    public static String playerName = "";
    public static String playerPassword = "";
    public static String defaultCode = TextResources.getString(174);
    public static Form infoForm;
    public static Form errorForm;
    public static Form optionForm;
    public  static TextField nameField;
    public  static TextField passField;
    public static boolean loading = false;
    private static String url;
	private static String serverUrl = "https://wap.portal.example:9080/gs/gameserver.do";

    public static final byte[] checksumTable = {
        -1,2,-2,1,3,-3,-3,1
    };

    public static String lastMessage = "";
    public static final byte[] modeValues = {
        0, 1
    };
    public static byte connectMode = 0;
	public static byte networkMode = 0;
    public static int result = 999;
    public static BattleScreen gameState;
    public static int lastCommand = -1;
    public static int stepIndex;
    public static byte baseStep = 0;
    public static byte[] extraBytes = new byte[4];
    public static byte stateFlag;
    public static int serverValue = 0;
    public static int requestType;
    public static byte[] bodyData;
    public static byte[] headerData;
    public static short scoreValue;
    public static byte flagA;
    public static byte flagB;
    public static byte flagC;
    private static int responseType = -1;
    public static boolean requestActive = false;
    public static byte activeState = -1;
    private static int threadMode = -1;
    private static volatile Thread requestThread = null;
    private static String reportUrl = "null";
    private static byte[] reportData = "null".getBytes();
    private static boolean awaitingResponse;
    public static boolean closed = false;
}
