/* Schemat lokalnej bazy danych (SQLite). Polecenia rozdzielone wierszami "go". */
CREATE TABLE Config (
  ParamGroup VARCHAR(50),
  ParamName VARCHAR(100),
  Ordinal INTEGER DEFAULT 0,
  ParamValue TEXT,
  LastUpdate DATETIME
)
go
CREATE TABLE Pos (
  PosId INTEGER PRIMARY KEY AUTOINCREMENT,
  PosGroupId INTEGER,
  Type INTEGER DEFAULT 0,
  Name VARCHAR(50),
  Number INTEGER DEFAULT 0,
  IsActive INTEGER DEFAULT 1,
  ExternalId VARCHAR(50),
  Creation DATETIME,
  LastUpdate DATETIME
)
go
CREATE TABLE OperatorProfile (
  ProfileId INTEGER PRIMARY KEY AUTOINCREMENT,
  Type INTEGER DEFAULT 0,
  Name VARCHAR(50),
  ExternalId VARCHAR(50),
  Creation DATETIME,
  LastUpdate DATETIME
)
go
CREATE TABLE ProfileConfig (
  ProfileId INTEGER,
  ParamGroup VARCHAR(50),
  ParamName VARCHAR(100),
  Ordinal INTEGER DEFAULT 0,
  ParamValue TEXT,
  LastUpdate DATETIME
)
go
CREATE TABLE Operator (
  OperatorId INTEGER PRIMARY KEY AUTOINCREMENT,
  ProfileId INTEGER,
  IsActive INTEGER DEFAULT 1,
  Number INTEGER,
  FirstName VARCHAR(50),
  FamilyName VARCHAR(50),
  LoginName VARCHAR(50),
  IsOffline INTEGER DEFAULT 0,
  Password VARCHAR(255),
  IdCardCode VARCHAR(50),
  Description VARCHAR(255),
  ExternalId VARCHAR(50),
  Creation DATETIME,
  LastUpdate DATETIME
)
go
CREATE TABLE OperatorShift (
  ShiftId INTEGER PRIMARY KEY,
  OperatorId INTEGER,
  ShiftStart DATETIME,
  ShiftStop DATETIME,
  ShiftStatus INTEGER DEFAULT 0,
  Type INTEGER DEFAULT 0,
  ExternalId VARCHAR(50),
  LastUpdate DATETIME
)
go
CREATE TABLE UnitName (
  UnitNameId INTEGER PRIMARY KEY AUTOINCREMENT,
  IsActive INTEGER DEFAULT 1,
  Name VARCHAR(20),
  Precission INTEGER DEFAULT 0,
  ExternalId VARCHAR(50),
  Creation DATETIME,
  LastUpdate DATETIME
)
go
CREATE TABLE VatRate (
  VatRateId INTEGER PRIMARY KEY AUTOINCREMENT,
  IsActive INTEGER DEFAULT 1,
  Value INTEGER DEFAULT 0,
  ExternalId VARCHAR(50),
  Creation DATETIME,
  LastUpdate DATETIME
)
go
CREATE TABLE VatRateLtr (
  Letter CHAR(1),
  Value INTEGER DEFAULT 0
)
go
CREATE TABLE ProductGroup (
  GroupId INTEGER PRIMARY KEY AUTOINCREMENT,
  IsActive INTEGER DEFAULT 1,
  Name VARCHAR(50),
  ExternalId VARCHAR(50),
  HiddenOnPanels INTEGER DEFAULT 0,
  HiddenOnBiller INTEGER DEFAULT 0,
  QuantityRequired INTEGER DEFAULT 0,
  WeightRequired INTEGER DEFAULT 0,
  SerialNumberRequired INTEGER DEFAULT 0,
  IsExisable INTEGER DEFAULT 0,
  CustomerAge INTEGER,
  Creation DATETIME,
  LastUpdate DATETIME
)
go
CREATE TABLE ProductGroupTree (
  GroupId INTEGER,
  ChildGroupId INTEGER
)
go
CREATE TABLE Product (
  ProductId INTEGER PRIMARY KEY AUTOINCREMENT,
  IsActive INTEGER DEFAULT 1,
  GroupId INTEGER,
  PackageId INTEGER,
  UnitNameId INTEGER,
  FrakId INTEGER,
  VatRateId INTEGER,
  Name VARCHAR(100),
  AbbrevName VARCHAR(50),
  Price1 DECIMAL(15,4) DEFAULT 0,
  Price2 DECIMAL(15,4) DEFAULT 0,
  Price3 DECIMAL(15,4) DEFAULT 0,
  Price4 DECIMAL(15,4) DEFAULT 0,
  PriceForUnit DECIMAL(15,4) DEFAULT 0,
  PricePurchaseNetto DECIMAL(15,4) DEFAULT 0,
  ProductType INTEGER DEFAULT 0,
  Pkwiu VARCHAR(50),
  KitchenPrinterNumber INTEGER DEFAULT 0,
  KitchenPrinterNumbers VARCHAR(100),
  PriceModifyLevel INTEGER DEFAULT 0,
  IsExisable INTEGER DEFAULT 0,
  Creation DATETIME,
  LastUpdate DATETIME,
  Favorite INTEGER DEFAULT 0,
  ImageLink VARCHAR(255),
  Precission INTEGER DEFAULT 0,
  SoldAmount DECIMAL(15,4) DEFAULT 0,
  SoldValue DECIMAL(15,4) DEFAULT 0,
  StockAmount DECIMAL(15,4) DEFAULT 0,
  StockBlocked DECIMAL(15,4) DEFAULT 0,
  HideOnPos INTEGER DEFAULT 0,
  ExternalId VARCHAR(50),
  IsSplitPayment INTEGER DEFAULT 0,
  GTU VARCHAR(10),
  QuantityRequired INTEGER DEFAULT 0,
  WeightRequired INTEGER DEFAULT 0,
  Indeks VARCHAR(50)
)
go
CREATE TABLE Barcode (
  Code VARCHAR(50),
  ProductId INTEGER,
  IsDefault INTEGER DEFAULT 0,
  Multiplier DECIMAL(15,4) DEFAULT 1,
  ProductName VARCHAR(100),
  PriceLevel INTEGER DEFAULT 1,
  Price DECIMAL(15,4),
  CodeTango VARCHAR(50)
)
go
CREATE TABLE ProductDescription (
  ProductId INTEGER,
  DescType INTEGER,
  Ordinal INTEGER DEFAULT 0,
  Description VARCHAR(255)
)
go
CREATE TABLE GastroElement (
  GastroSetProductId INTEGER,
  Ordinal INTEGER,
  Type INTEGER DEFAULT 0,
  Price DECIMAL(15,4) DEFAULT 0,
  Quantity DECIMAL(15,4) DEFAULT 1,
  Name VARCHAR(100),
  IsDifferentPrice INTEGER DEFAULT 0,
  GastroElementOrdinal INTEGER DEFAULT 0
)
go
CREATE TABLE GastroElementList (
  GastroSetProductId INTEGER,
  Ordinal INTEGER,
  ListOrdinal INTEGER,
  ElementProductId INTEGER,
  Price DECIMAL(15,4) DEFAULT 0,
  Quantity DECIMAL(15,4) DEFAULT 1,
  IsDefault INTEGER DEFAULT 0,
  IsPriceFromProduct INTEGER DEFAULT 0
)
go
CREATE TABLE Currency (
  CurrencyId INTEGER PRIMARY KEY,
  IsActive INTEGER DEFAULT 1,
  Name VARCHAR(50),
  Code VARCHAR(10),
  Rate DECIMAL(15,4) DEFAULT 1,
  IsPayoutAllowed INTEGER DEFAULT 0,
  IsDefault INTEGER DEFAULT 0,
  ExternalId VARCHAR(50)
)
go
CREATE TABLE PaymentForm (
  PaymentFormId INTEGER PRIMARY KEY,
  IsActive INTEGER DEFAULT 1,
  Name VARCHAR(50),
  Type INTEGER DEFAULT 0,
  CardPaymentService VARCHAR(50),
  IsChangeAllowed INTEGER DEFAULT 0,
  KSeFFormaId DECIMAL(15,4),
  ExternalId VARCHAR(50)
)
go
CREATE TABLE Customer (
  CustomerId INTEGER PRIMARY KEY,
  Name VARCHAR(100)
)
go
CREATE TABLE Receipt (
  PosId INTEGER,
  ReceiptId INTEGER,
  OperatorId INTEGER,
  ShiftId INTEGER,
  CustomerId INTEGER,
  StoreId INTEGER,
  TaxPayerId INTEGER,
  IsActive INTEGER DEFAULT 1,
  Type INTEGER DEFAULT 0,
  ExtType INTEGER DEFAULT 0,
  VatMarkup INTEGER DEFAULT 0,
  DocCounter INTEGER DEFAULT 0,
  DocNr VARCHAR(50),
  OperationDate DATETIME,
  CustomerCard VARCHAR(50),
  PostalCode VARCHAR(10),
  TotalBrutto DECIMAL(15,4) DEFAULT 0,
  TotalNetto DECIMAL(15,4) DEFAULT 0,
  TotalDiscount DECIMAL(15,4) DEFAULT 0,
  DepositSold DECIMAL(15,4) DEFAULT 0,
  DepositReturned DECIMAL(15,4) DEFAULT 0,
  TotalPrepaid DECIMAL(15,4) DEFAULT 0,
  TotalBill DECIMAL(15,4) DEFAULT 0,
  TotalToPay DECIMAL(15,4) DEFAULT 0,
  PrinterStatus INTEGER DEFAULT 0,
  PrinterNumber INTEGER DEFAULT 0,
  PrinterReportNumber INTEGER DEFAULT 0,
  PrintoutNumber INTEGER DEFAULT 0,
  ValueDiscount DECIMAL(15,4) DEFAULT 0,
  IsPending INTEGER DEFAULT 0,
  DiscountRoundupMethod INTEGER DEFAULT 0,
  Creation DATETIME,
  LastUpdate DATETIME,
  ExternalId VARCHAR(50),
  CustomerId2Type INTEGER DEFAULT 0,
  CustomerId2 VARCHAR(50),
  ReceiptUuid VARCHAR(50),
  NielsenExported INTEGER DEFAULT 0,
  NielsenStopExport INTEGER DEFAULT 0,
  PRIMARY KEY (PosId, ReceiptId)
)
go
CREATE TABLE ReceiptItem (
  ReceiptItemId INTEGER PRIMARY KEY AUTOINCREMENT,
  PosId INTEGER,
  ReceiptId INTEGER,
  ProductId INTEGER,
  VatRate DECIMAL(15,4) DEFAULT 0,
  VatRateVMOrg DECIMAL(15,4) DEFAULT 0,
  ProductType INTEGER DEFAULT 0,
  BasePrice DECIMAL(15,4) DEFAULT 0,
  Price DECIMAL(15,4) DEFAULT 0,
  DiscountType INTEGER DEFAULT 0,
  DiscountSource INTEGER DEFAULT 0,
  DiscountValue DECIMAL(15,4) DEFAULT 0,
  Quantity DECIMAL(15,4) DEFAULT 0,
  TotalBrutto DECIMAL(15,4) DEFAULT 0,
  TotalNetto DECIMAL(15,4) DEFAULT 0,
  TotalDiscount DECIMAL(15,4) DEFAULT 0,
  IsStorno INTEGER DEFAULT 0,
  IsReturn INTEGER DEFAULT 0,
  Barcode VARCHAR(50),
  PriceMin DECIMAL(15,4) DEFAULT 0,
  LotId INTEGER DEFAULT 0,
  LotNr VARCHAR(50),
  ExtReceiptItemId INTEGER,
  ExternalId VARCHAR(50),
  ItemUuid VARCHAR(50)
)
go
CREATE TABLE ReceiptItemIndex (
  PosId INTEGER,
  ReceiptId INTEGER,
  ReceiptItemId INTEGER,
  Type INTEGER,
  Ordinal INTEGER DEFAULT 0,
  ItemIndex VARCHAR(255)
)
go
CREATE TABLE ReceiptDescription (
  ReceiptId INTEGER,
  PosId INTEGER,
  DescType INTEGER,
  Ordinal INTEGER DEFAULT 0,
  Description VARCHAR(255)
)
go
CREATE TABLE ReceiptPayment (
  PaymentFormId INTEGER,
  CurrencyId INTEGER,
  PosId INTEGER,
  ReceiptId INTEGER,
  Value DECIMAL(15,4) DEFAULT 0,
  ValueInCurrency DECIMAL(15,4) DEFAULT 0,
  Change DECIMAL(15,4) DEFAULT 0,
  ChangeInCurrency DECIMAL(15,4) DEFAULT 0,
  Description VARCHAR(255)
)
go
CREATE TABLE ReceiptCurrency (
  CurrencyId INTEGER,
  PosId INTEGER,
  ReceiptId INTEGER,
  CurrencyRate DECIMAL(15,4) DEFAULT 1,
  Total DECIMAL(15,4) DEFAULT 0,
  TotalInCurrency DECIMAL(15,4) DEFAULT 0
)
go
CREATE TABLE ReceiptVat (
  ReceiptId INTEGER,
  PosId INTEGER,
  VatRate DECIMAL(15,4) DEFAULT 0,
  Type INTEGER DEFAULT 0,
  Netto DECIMAL(15,4) DEFAULT 0,
  Vat DECIMAL(15,4) DEFAULT 0,
  Brutto DECIMAL(15,4) DEFAULT 0
)
go
CREATE TABLE PaymentPlan (
  PosId INTEGER,
  ReceiptId INTEGER,
  Ordinal INTEGER DEFAULT 0,
  Type INTEGER DEFAULT 0,
  PaymentDate DATETIME,
  PaymentFormType INTEGER DEFAULT 0,
  Completed INTEGER DEFAULT 0
)
go
CREATE TABLE ReceiptToReceipt (
  ReceiptId INTEGER,
  PosId INTEGER,
  ReceiptId2 INTEGER,
  PosId2 INTEGER,
  Type INTEGER DEFAULT 0
)
go
CREATE TABLE PosDocCounter (
  Year INTEGER,
  Month INTEGER,
  DocType INTEGER,
  Counter INTEGER DEFAULT 0
)
go
CREATE TABLE FiscalReport (
  PosId INTEGER,
  ReportId INTEGER
)
go
CREATE TABLE FiscalReportVat (
  PosId INTEGER,
  ReportId INTEGER
)
go
