package app.shop.info;

/**
 * The shop's own data from the configuration (group "DaneSklepu").
 */
public class ShopInfo {
    private String name;
    private String city;
    private String zipCode;
    private String street;
    private String houseNo;
    private String apartmentNo;
    private String bankAccount;
    private String bankName;
    private String nip;
    private String phoneNumber;
    private int shopNumber;

    public void setName(String name) {
        this.name = name;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setHouseNo(String houseNo) {
        this.houseNo = houseNo;
    }

    public void setApartmentNo(String apartmentNo) {
        this.apartmentNo = apartmentNo;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setNip(String nip) {
        this.nip = nip;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setShopNumber(int shopNumber) {
        this.shopNumber = shopNumber;
    }
}
