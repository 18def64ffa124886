/*
 * Holds the connection details of one server: id, IP address, port, instance id, configuration
 * number and a fiscal flag. The five-argument constructor sets every field but fiscal, and the
 * other two constructors delegate to it. One reuses the id as the configuration number, and the
 * other builds a fiscal entry. equals and hashCode cover the same six fields, and three setters
 * change fields that hashCode uses, so an instance altered after being put in a hash-based
 * collection is no longer found under its old hash.
 */
package pl.com.galnolix.android.androbonownik.kitchen;

public class KitchenServer {

    private Integer configNumber;
    private Integer id;
    private String ipAddress;
    private Integer instanceId;
    private Integer port;
    private boolean fiscal = false;

    public KitchenServer(Integer id, String ipAddress, Integer port, Integer instanceId, Integer configNumber) {
        this.id = id;
        this.ipAddress = ipAddress;
        this.port = port;
        this.instanceId = instanceId;
        this.configNumber = configNumber;
    }

    public KitchenServer(Integer id, Integer instanceId, String ipAddress, Integer port) {
        // The id doubles as the configuration number, so id 3 gives configNumber 3.
        this(id, ipAddress, port, instanceId, id);
    }

    public KitchenServer(String ipAddress, Integer port, Integer configNumber) {
        this(-1, ipAddress, port, -1, configNumber);
        // Set after delegation because the five-argument constructor leaves fiscal false; id and
        // instance id both become -1.
        this.fiscal = true;
    }

    public boolean isFiscal() {
        return fiscal;
    }

    public Integer getConfigNumber() {
        return configNumber;
    }

    public Integer getId() {
        return id;
    }

    public Integer getInstanceId() {
        return instanceId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public Integer getPort() {
        return port;
    }

    @Override
    public boolean equals(final Object object) {
        // ten sam obiekt
        if (this == object)
            return true;
        // null lub obiekty różnych klas
        if (object == null || KitchenServer.class != object.getClass())
            return false;
        // czy obydwa serwery są drukareczkami fiskalnymi
        KitchenServer that = (KitchenServer) object;
        // Fiscal and non-fiscal servers are never equal, even when every other field matches.
        if(this.fiscal != that.fiscal)
            return false;
        // ID serwerów
        if (!id.equals(that.id))
            return false;
        // adres serwera
        if (!ipAddress.equals(that.ipAddress))
            return false;
        // port
        if (!port.equals(that.port))
            return false;
        // czy parametry uruchomienia serwera są takie same
        if (!instanceId.equals(that.instanceId))
            return false;
        // numer konfiguracji serwera
        return configNumber.equals(that.configNumber);
    }

    public void setConfigNumber(Integer configNumber) {
        this.configNumber = configNumber;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Override
    public int hashCode() {
        // Combines the fields that equals checks, so equal servers get equal hashes; a null id,
        // address, port, instance id or config number throws NullPointerException here and in
        // equals.
        int result = id.hashCode();
        result = 31 * result + ipAddress.hashCode();
        result = 31 * result + port.hashCode();
        result = 31 * result + instanceId.hashCode();
        result = 31 * result + configNumber.hashCode();
        result = 31 * result + (fiscal ? 1 : 0);
        return result;
    }

    public void setPort(Integer port) {
        this.port = port;
    }
}
