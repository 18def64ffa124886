/* Dane demonstracyjne: stanowiska, operatorzy z otwartymi zmianami, slowniki, grupy i towary. */
INSERT INTO Pos (PosId, PosGroupId, Type, Name, Number, IsActive, ExternalId, Creation, LastUpdate) VALUES (1, NULL, 5, 'Terminal 1', 1, 1, NULL, strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))
go
INSERT INTO Pos (PosId, PosGroupId, Type, Name, Number, IsActive, ExternalId, Creation, LastUpdate) VALUES (2, NULL, 5, 'Terminal 2', 2, 1, NULL, strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))
go
INSERT INTO OperatorProfile (ProfileId, Type, Name, ExternalId, Creation, LastUpdate) VALUES (1, 0, 'Kelner', NULL, strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))
go
INSERT INTO OperatorProfile (ProfileId, Type, Name, ExternalId, Creation, LastUpdate) VALUES (2, 1, 'Kierownik sali', NULL, strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))
go
INSERT INTO Operator (OperatorId, ProfileId, IsActive, Number, FirstName, FamilyName, LoginName, IsOffline, Password, IdCardCode, Description, ExternalId, Creation, LastUpdate) VALUES (1, 1, 1, 1, 'Jan', 'Kowalski', 'jan', 0, '', '0001', '', NULL, strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))
go
INSERT INTO Operator (OperatorId, ProfileId, IsActive, Number, FirstName, FamilyName, LoginName, IsOffline, Password, IdCardCode, Description, ExternalId, Creation, LastUpdate) VALUES (2, 1, 1, 2, 'Anna', 'Nowak', 'anna', 0, '', '0002', '', NULL, strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))
go
INSERT INTO Operator (OperatorId, ProfileId, IsActive, Number, FirstName, FamilyName, LoginName, IsOffline, Password, IdCardCode, Description, ExternalId, Creation, LastUpdate) VALUES (3, 2, 1, 3, 'Piotr', 'Wisniewski', 'piotr', 0, '', '0003', '', NULL, strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))
go
INSERT INTO OperatorShift (ShiftId, OperatorId, ShiftStart, ShiftStop, ShiftStatus, Type, ExternalId, LastUpdate) VALUES (1, 1, strftime('%Y-%m-%d %H:%M:%f', 'now'), NULL, 0, 0, NULL, strftime('%Y-%m-%d %H:%M:%f', 'now'))
go
INSERT INTO OperatorShift (ShiftId, OperatorId, ShiftStart, ShiftStop, ShiftStatus, Type, ExternalId, LastUpdate) VALUES (2, 2, strftime('%Y-%m-%d %H:%M:%f', 'now'), NULL, 0, 0, NULL, strftime('%Y-%m-%d %H:%M:%f', 'now'))
go
INSERT INTO OperatorShift (ShiftId, OperatorId, ShiftStart, ShiftStop, ShiftStatus, Type, ExternalId, LastUpdate) VALUES (3, 3, strftime('%Y-%m-%d %H:%M:%f', 'now'), NULL, 0, 0, NULL, strftime('%Y-%m-%d %H:%M:%f', 'now'))
go
INSERT INTO VatRate (VatRateId, IsActive, Value, ExternalId, Creation, LastUpdate) VALUES (1, 1, 2300, NULL, strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))
go
INSERT INTO VatRate (VatRateId, IsActive, Value, ExternalId, Creation, LastUpdate) VALUES (2, 1, 800, NULL, strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))
go
INSERT INTO VatRate (VatRateId, IsActive, Value, ExternalId, Creation, LastUpdate) VALUES (3, 1, 500, NULL, strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))
go
INSERT INTO VatRateLtr (Letter, Value) VALUES ('A', 2300)
go
INSERT INTO VatRateLtr (Letter, Value) VALUES ('B', 800)
go
INSERT INTO VatRateLtr (Letter, Value) VALUES ('C', 500)
go
INSERT INTO UnitName (UnitNameId, IsActive, Name, Precission, ExternalId, Creation, LastUpdate) VALUES (1, 1, 'szt', 0, NULL, strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))
go
INSERT INTO UnitName (UnitNameId, IsActive, Name, Precission, ExternalId, Creation, LastUpdate) VALUES (2, 1, 'kg', 3, NULL, strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))
go
INSERT INTO Currency (CurrencyId, IsActive, Name, Code, Rate, IsPayoutAllowed, IsDefault, ExternalId) VALUES (1, 1, 'Zloty', 'PLN', 1, 1, 1, NULL)
go
INSERT INTO PaymentForm (PaymentFormId, IsActive, Name, Type, CardPaymentService, IsChangeAllowed, KSeFFormaId, ExternalId) VALUES (1, 1, 'Gotowka', 0, NULL, 1, NULL, NULL)
go
INSERT INTO PaymentForm (PaymentFormId, IsActive, Name, Type, CardPaymentService, IsChangeAllowed, KSeFFormaId, ExternalId) VALUES (2, 1, 'Karta', 2, NULL, 0, NULL, NULL)
go
INSERT INTO ProductGroup (GroupId, IsActive, Name, ExternalId, HiddenOnPanels, HiddenOnBiller, QuantityRequired, WeightRequired, SerialNumberRequired, IsExisable, CustomerAge, Creation, LastUpdate) VALUES (1, 1, 'Napoje', 'G1', 0, 0, 0, 0, 0, 0, NULL, strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))
go
INSERT INTO ProductGroup (GroupId, IsActive, Name, ExternalId, HiddenOnPanels, HiddenOnBiller, QuantityRequired, WeightRequired, SerialNumberRequired, IsExisable, CustomerAge, Creation, LastUpdate) VALUES (2, 1, 'Zupy', 'G2', 0, 0, 0, 0, 0, 0, NULL, strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))
go
INSERT INTO ProductGroup (GroupId, IsActive, Name, ExternalId, HiddenOnPanels, HiddenOnBiller, QuantityRequired, WeightRequired, SerialNumberRequired, IsExisable, CustomerAge, Creation, LastUpdate) VALUES (3, 1, 'Dania glowne', 'G3', 0, 0, 0, 0, 0, 0, NULL, strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))
go
INSERT INTO ProductGroup (GroupId, IsActive, Name, ExternalId, HiddenOnPanels, HiddenOnBiller, QuantityRequired, WeightRequired, SerialNumberRequired, IsExisable, CustomerAge, Creation, LastUpdate) VALUES (4, 1, 'Zestawy', 'G4', 0, 0, 0, 0, 0, 0, NULL, strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))
go
INSERT INTO Product (ProductId, IsActive, GroupId, UnitNameId, VatRateId, Name, AbbrevName, Price1, Price2, Price3, Price4, ProductType, KitchenPrinterNumber, KitchenPrinterNumbers, Creation, LastUpdate) VALUES (1, 1, 1, 1, 1, 'Kawa czarna', 'Kawa', 9.00, 9.00, 9.00, 9.00, 0, 1, '1', strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))
go
INSERT INTO Product (ProductId, IsActive, GroupId, UnitNameId, VatRateId, Name, AbbrevName, Price1, Price2, Price3, Price4, ProductType, KitchenPrinterNumber, KitchenPrinterNumbers, Creation, LastUpdate) VALUES (2, 1, 1, 1, 1, 'Herbata', 'Herbata', 7.00, 7.00, 7.00, 7.00, 0, 1, '1', strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))
go
INSERT INTO Product (ProductId, IsActive, GroupId, UnitNameId, VatRateId, Name, AbbrevName, Price1, Price2, Price3, Price4, ProductType, KitchenPrinterNumber, KitchenPrinterNumbers, Creation, LastUpdate) VALUES (3, 1, 1, 1, 1, 'Woda mineralna', 'Woda', 5.00, 5.00, 5.00, 5.00, 0, 1, '1', strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))
go
INSERT INTO Product (ProductId, IsActive, GroupId, UnitNameId, VatRateId, Name, AbbrevName, Price1, Price2, Price3, Price4, ProductType, KitchenPrinterNumber, KitchenPrinterNumbers, Creation, LastUpdate) VALUES (4, 1, 2, 1, 2, 'Zurek', 'Zurek', 14.00, 14.00, 14.00, 14.00, 0, 1, '1', strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))
go
INSERT INTO Product (ProductId, IsActive, GroupId, UnitNameId, VatRateId, Name, AbbrevName, Price1, Price2, Price3, Price4, ProductType, KitchenPrinterNumber, KitchenPrinterNumbers, Creation, LastUpdate) VALUES (5, 1, 2, 1, 2, 'Rosol', 'Rosol', 12.00, 12.00, 12.00, 12.00, 0, 1, '1', strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))
go
INSERT INTO Product (ProductId, IsActive, GroupId, UnitNameId, VatRateId, Name, AbbrevName, Price1, Price2, Price3, Price4, ProductType, KitchenPrinterNumber, KitchenPrinterNumbers, Creation, LastUpdate) VALUES (6, 1, 3, 1, 2, 'Kotlet schabowy', 'Schabowy', 32.00, 32.00, 32.00, 32.00, 0, 1, '1', strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))
go
INSERT INTO Product (ProductId, IsActive, GroupId, UnitNameId, VatRateId, Name, AbbrevName, Price1, Price2, Price3, Price4, ProductType, KitchenPrinterNumber, KitchenPrinterNumbers, Creation, LastUpdate) VALUES (7, 1, 3, 1, 2, 'Pierogi ruskie', 'Pierogi', 26.00, 26.00, 26.00, 26.00, 0, 1, '1', strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))
go
INSERT INTO Product (ProductId, IsActive, GroupId, UnitNameId, VatRateId, Name, AbbrevName, Price1, Price2, Price3, Price4, ProductType, KitchenPrinterNumber, KitchenPrinterNumbers, Creation, LastUpdate) VALUES (8, 1, 4, 1, 2, 'Zestaw obiadowy', 'Zestaw', 38.00, 38.00, 38.00, 38.00, 6, 1, '1', strftime('%Y-%m-%d %H:%M:%f', 'now'), strftime('%Y-%m-%d %H:%M:%f', 'now'))
go
INSERT INTO Barcode (Code, ProductId, IsDefault, Multiplier, ProductName, PriceLevel, CodeTango) VALUES ('1001', 1, 1, 1, '', 1, NULL)
go
INSERT INTO Barcode (Code, ProductId, IsDefault, Multiplier, ProductName, PriceLevel, CodeTango) VALUES ('1002', 2, 1, 1, '', 1, NULL)
go
INSERT INTO Barcode (Code, ProductId, IsDefault, Multiplier, ProductName, PriceLevel, CodeTango) VALUES ('1003', 3, 1, 1, '', 1, NULL)
go
INSERT INTO ProductDescription (ProductId, DescType, Ordinal, Description) VALUES (1, 7, 0, 'z mlekiem|z cukrem|bez cukru')
go
INSERT INTO ProductDescription (ProductId, DescType, Ordinal, Description) VALUES (2, 7, 0, 'z cytryna|z miodem')
go
INSERT INTO ProductDescription (ProductId, DescType, Ordinal, Description) VALUES (6, 7, 0, 'frytki|ziemniaki|surowka')
go
INSERT INTO GastroElement (GastroSetProductId, Ordinal, Type, Price, Quantity, Name, IsDifferentPrice, GastroElementOrdinal) VALUES (8, 1, 2, 10, 1, 'Zupa', 0, 1)
go
INSERT INTO GastroElement (GastroSetProductId, Ordinal, Type, Price, Quantity, Name, IsDifferentPrice, GastroElementOrdinal) VALUES (8, 2, 2, 25, 1, 'Danie glowne', 0, 2)
go
INSERT INTO GastroElement (GastroSetProductId, Ordinal, Type, Price, Quantity, Name, IsDifferentPrice, GastroElementOrdinal) VALUES (8, 3, 1, 3, 1, 'Napoj', 0, 3)
go
INSERT INTO GastroElementList (GastroSetProductId, Ordinal, ListOrdinal, ElementProductId, Price, Quantity, IsDefault, IsPriceFromProduct) VALUES (8, 1, 1, 4, 0, 1, 1, 0)
go
INSERT INTO GastroElementList (GastroSetProductId, Ordinal, ListOrdinal, ElementProductId, Price, Quantity, IsDefault, IsPriceFromProduct) VALUES (8, 1, 2, 5, 0, 1, 0, 0)
go
INSERT INTO GastroElementList (GastroSetProductId, Ordinal, ListOrdinal, ElementProductId, Price, Quantity, IsDefault, IsPriceFromProduct) VALUES (8, 2, 1, 6, 0, 1, 1, 0)
go
INSERT INTO GastroElementList (GastroSetProductId, Ordinal, ListOrdinal, ElementProductId, Price, Quantity, IsDefault, IsPriceFromProduct) VALUES (8, 2, 2, 7, 0, 1, 0, 0)
go
INSERT INTO GastroElementList (GastroSetProductId, Ordinal, ListOrdinal, ElementProductId, Price, Quantity, IsDefault, IsPriceFromProduct) VALUES (8, 3, 1, 3, 0, 1, 1, 0)
go
INSERT INTO GastroElementList (GastroSetProductId, Ordinal, ListOrdinal, ElementProductId, Price, Quantity, IsDefault, IsPriceFromProduct) VALUES (8, 3, 2, 2, 0, 1, 0, 0)
go
