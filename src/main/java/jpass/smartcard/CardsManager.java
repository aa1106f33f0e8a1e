/*
 * Holds the single JavaCard connection for the process and forwards PIN, encryption and
 * dh-prefixed calls to it. initalizeCard must succeed first; until then getActiveCard returns null
 * and every forwarding method throws NullPointerException.
 */
package jpass.smartcard;

public class CardsManager {

    /**
     * Created lazily by getInstance; the protected constructor still lets the package and
     * subclasses create further instances.
     */
    private static CardsManager instance = null;
    private JavaCard card = null;

    protected CardsManager() {
    }

    public static CardsManager getInstance() {  
       // Check-then-create without locking: the first caller creates the instance and later calls
       // reuse it.
       if (CardsManager.instance == null) {  
        instance = new CardsManager();  
       }  
       return instance;  
     }

    public boolean initalizeCard(){
        // An already opened card is kept and reported as success.
        if (card != null)
            return true;
        try {
            card = new JavaCard(true);
        return true;
        } catch (Exception ex) {
        System.out.println("Exception : " + ex);
        // card stays null after a failure, so a later call tries again.
        return false;

            } 
    }

    public JavaCard getActiveCard(){
        return card;
    }

    public boolean isPinUnlocked(){
        return getActiveCard().isPinUnlocked();
    }

    public boolean setPin(byte[] pin) {
        return getActiveCard().setPin(pin);
    }

    public boolean verifyPin(byte [] pin){
        return getActiveCard().verifyPin(pin);
    }

    /**
     * IV and data go straight to the card; DocumentHelper passes a fresh 16-byte IV in both
     * directions.
     */
    public byte[] encryptBytes(byte[] IV, byte[] data) throws Exception{
        return getActiveCard().encryptBytes(IV, data);
    }

    public byte[] decryptBytes(byte[] IV, byte[] data) throws Exception{
        return getActiveCard().decryptBytes(IV, data);
    }

    public byte [] testSecure(byte [] data) throws Exception{
        return getActiveCard().testSecure(data);
    }
    
    public boolean dhInit() throws Exception
    {
        return getActiveCard().dhInit();    
    }
    
    public byte [] dhGet() throws Exception
    {
        return getActiveCard().dhGet();
    }
    
    public byte [] dhGet2() throws Exception
    {
        return getActiveCard().dhGet2();
    }
    
    public boolean dhSetY(byte [] data) throws Exception
    {       
        return getActiveCard().dhSetY(data);
    }
    
    public byte [] dhDoFinal() throws Exception
    {
        return getActiveCard().dhDoFinal();
    }
    
    public byte [] dhTest() throws Exception
    {
        return getActiveCard().dhTest();
    }
    
}
